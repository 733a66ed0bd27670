// Stand-in for the maker's shared library: business type kinds, told by the type's number.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class BussinessTypeUtils {
    public static boolean checkIsPmOmBussinessType(DynamicObject businessType) {
        return numberStarts(businessType, "604");
    }

    public static boolean checkIsCpOmBussinessType(DynamicObject businessType) {
        return numberStarts(businessType, "WX110");
    }

    private static boolean numberStarts(DynamicObject businessType, String prefix) {
        String number = businessType == null ? null : businessType.getString("number");
        return number != null && number.startsWith(prefix);
    }
}
