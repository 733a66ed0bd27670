// Stand-in for the maker's shared library: the users of business partners (pbd_supuser records).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long id : bizPartnerIds) {
            result.put(id, new ArrayList<>());
        }
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and(new QFilter("isadmin", "=", Boolean.TRUE))
                .and(new QFilter("enable", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("pbd_supuser", "bizpartner,user", new QFilter[] {filter}, "id")) {
            List<Long> users = result.get(row.getLong("bizpartner"));
            if (users != null) {
                users.add(row.getLong("user"));
            }
        }
        return result;
    }
}
