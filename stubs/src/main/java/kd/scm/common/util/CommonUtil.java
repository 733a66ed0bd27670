// Stand-in for the maker's shared library: small conversion helpers.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;

public class CommonUtil {
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Object[] str2objs(String text, String separator) {
        String[] parts = text.split(separator);
        Object[] objs = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            objs[i] = parts[i].trim();
        }
        return objs;
    }

    public static int[] list2Array(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}
