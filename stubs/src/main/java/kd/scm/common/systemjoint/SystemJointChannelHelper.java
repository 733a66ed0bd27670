// Stand-in for the maker's shared library: data channels of the system joint (scm_jointchannel records).
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemJointChannelHelper {
    public static String getDefaultJointChannelId() {
        DynamicObject row = QueryServiceHelper.queryOne("scm_jointchannel", "id",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return row == null ? null : row.getString("id");
    }

    public static boolean hasSpecJointType(String channelId, String jointType) {
        if (channelId == null || !channelId.matches("\\d+")) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", Long.valueOf(channelId)).and(new QFilter("jointtype", "=", jointType));
        return QueryServiceHelper.exists("scm_jointchannel", new QFilter[] {filter});
    }
}
