// Stand-in for the maker's shared library: the e-malls the tenant opened (its pmm_ecadmit records).
package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmalParamsUtil {
    public static List<String> getOpenedEmalNumberList() {
        List<String> platforms = new ArrayList<>();
        QFilter filter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        for (DynamicObject row : QueryServiceHelper.query("pmm_ecadmit", "platform", new QFilter[] {filter})) {
            String platform = row.getString("platform");
            if (platform != null && !platforms.contains(platform)) {
                platforms.add(platform);
            }
        }
        return platforms.isEmpty() ? null : platforms;
    }
}
