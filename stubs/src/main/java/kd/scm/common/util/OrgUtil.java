// Stand-in for the maker's shared library: the orgs the current user may use an entity in (perm_userorg records).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {
    public static List<Long> getUserHasPermissionOrgs(String entityKey) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("entitykey", "=", entityKey));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", new QFilter[] {filter})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
