// Stand-in for the platform's token service: the access token held on the tenant's JD pmm_ecadmit record.
package kd.scm.common.jd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.PlatformEnums;

public class JDAccessTokenUtil {
    public static String getAccessTokenByKD(String tenantId) {
        QFilter filter = new QFilter("tenantid", "=", tenantId).and(new QFilter("platform", "=", PlatformEnums.JD.getValue()));
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "accesstoken", new QFilter[] {filter});
        String token = admit == null ? null : admit.getString("accesstoken");
        if (token == null || token.isEmpty()) {
            throw new KDBizException("Tenant " + tenantId + " holds no JD access token.");
        }
        return token;
    }
}
