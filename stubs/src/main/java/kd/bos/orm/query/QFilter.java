// Stand-in for the host platform's query filter, evaluated in memory against stored objects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void collectProperties(Collection<String> out) {
        out.add(property);
        for (QFilter f : ands) {
            f.collectProperties(out);
        }
    }

    public boolean test(DynamicObject obj, Map<String, DynamicObject> fixedRows) {
        if (!testSelf(obj, fixedRows)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(obj, fixedRows)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> fixedRows) {
        for (Object v : DataStore.resolve(obj, property, fixedRows)) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
                return v != null && contains(v);
            case "not in":
                return v == null || !contains(v);
            case "like":
                return v != null && value != null && likePattern().matcher(DataStore.text(v)).matches();
            case "not like":
                return v != null && value != null && !likePattern().matcher(DataStore.text(v)).matches();
            default:
                break;
        }
        if (v == null || value == null) {
            return false;
        }
        int c = DataStore.compare(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    private boolean contains(Object v) {
        if (value == null) {
            return false;
        }
        if (value instanceof Collection) {
            for (Object e : (Collection<?>) value) {
                if (e != null && DataStore.compare(v, e) == 0) {
                    return true;
                }
            }
            return false;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                Object e = Array.get(value, i);
                if (e != null && DataStore.compare(v, e) == 0) {
                    return true;
                }
            }
            return false;
        }
        return DataStore.compare(v, value) == 0;
    }

    private Pattern likePattern() {
        StringBuilder re = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }
}
