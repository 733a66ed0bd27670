// Stand-in for the host platform's dynamic object (a bill, a base data object, an entry row or a query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), defaultValue(p));
        }
    }

    private DynamicObject(DynamicObjectType type, boolean bare) {
        this.type = type;
    }

    private static Object defaultValue(DynamicProperty p) {
        if (p.getDefaultValue() != null) {
            return convert(p.getKind(), p.getDefaultValue());
        }
        switch (p.getKind()) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
            case "id":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
                return new DynamicObjectCollection(((EntryProp) p).getItemType());
            default:
                return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        // This stub reads the key from a property named id and turns it into a Long, while the
        // platform reads the type's declared primary key property and returns its stored value.
        Object pk = values.get("id");
        return pk == null ? null : toLong(pk);
    }

    public Object get(String path) {
        if (type.getProperty(path) != null) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("No property " + path + " in " + type.getName());
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if (type.getProperty(head) == null) {
            throw new IllegalArgumentException("No property " + head + " in " + type.getName());
        }
        Object v = values.get(head);
        if (v instanceof DynamicObjectCollection) {
            v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v instanceof LocaleString && rest.indexOf('.') < 0) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof String && rest.matches("[a-z]{2}_[A-Z]{2}")) {
            return v;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            setReference((BasedataProp) type.getProperty(name.substring(0, name.length() - 3)), value);
        } else if (p instanceof BasedataProp) {
            setReference((BasedataProp) p, value);
        } else if (p instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
        } else {
            values.put(name, convert(p.getKind(), value));
        }
    }

    private void setReference(BasedataProp p, Object value) {
        DynamicObject ref = null;
        Long id = null;
        if (value instanceof DynamicObject) {
            ref = (DynamicObject) value;
            id = (Long) ref.getPkValue();
            if (!p.getBaseEntityId().equals(ref.getDataEntityType().getName())) {
                ref = DataStore.get(p.getBaseEntityId(), id);
            }
        } else if (value != null && !"".equals(value.toString())) {
            id = toLong(value);
            ref = id == 0L ? null : DataStore.get(p.getBaseEntityId(), id);
        }
        values.put(p.getName(), ref);
        if (type.getProperty(p.getName() + "_id") != null) {
            values.put(p.getName() + "_id", id == null ? 0L : id);
        }
    }

    private static Object convert(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim().isEmpty() ? "0" : v.toString().trim());
            case "integer":
                return v instanceof Integer ? v : (int) toLong(v);
            case "long":
            case "id":
                return toLong(v);
            case "boolean":
                return v instanceof Boolean ? v : ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
            case "date":
                return v instanceof Number ? new Date(((Number) v).longValue()) : v instanceof String ? parseDate((String) v) : v;
            case "multilang":
                return v instanceof LocaleString ? v : new LocaleString(v.toString());
            case "text":
            case "combo":
            case "mulcombo":
                return textOf(v);
            default:
                return v;
        }
    }

    private static Date parseDate(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : (Long) pk;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    private static String textOf(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : textOf(v);
    }

    public long getLong(String path) {
        Object v = get(path);
        return v == null ? 0L : toLong(v);
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? BigDecimal.ZERO : (BigDecimal) convert("decimal", v);
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v != null && (Boolean) convert("boolean", v);
    }

    public Date getDate(String path) {
        return (Date) convert("date", get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String entryKey) {
        return (DynamicObjectCollection) get(entryKey);
    }

    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type, true);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + values.get("id");
    }
}
