// Stand-in for the maker's shared library: mall order helpers.
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class MalNewOrderUtils {
    public static boolean checkIsGoodsBizType(DynamicObject businessType) {
        return businessType != null && businessType.getBoolean("isgoods");
    }

    public static String getPlatformId(String sourceCode) {
        if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(sourceCode)) {
            return "pbd_order_sn";
        } else if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(sourceCode)) {
            return "pbd_order_xy";
        } else if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(sourceCode)) {
            return "pbd_order_zkh";
        }
        return null;
    }
}
