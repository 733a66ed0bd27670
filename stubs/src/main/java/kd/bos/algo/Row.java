// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Long getLong(String field);
}
