// Stand-in for the host platform's batch row value setter.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.TreeMap;
import java.util.LinkedHashMap;

public class TableValueSetter {
    private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();

    /**
     * The field names are ignored here, while the platform records them as the setter's columns.
     */
    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        rows.computeIfAbsent(row, r -> new LinkedHashMap<>()).put(field, value);
    }

    public int getRowCount() {
        return rows.isEmpty() ? 0 : rows.lastKey() + 1;
    }

    public Map<String, Object> getRow(int row) {
        Map<String, Object> values = rows.get(row);
        return values == null ? new LinkedHashMap<>() : values;
    }
}
