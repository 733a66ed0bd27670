// Stand-in for the host platform's database: one in-memory store per JVM (entity key -> pk -> stored copy).
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Keeps all data in static maps that last until clear() or the JVM ends. Each method is
 * synchronized, but there are no transactions or rollback as in a database: a save replaces the
 * stored copy at once. Reads and saves exchange copies, so a caller changing a returned object
 * does not change what is stored until it saves again.
 */
public class DataStore {
    private static final long FIRST_ID = 100001L;
    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();
    private static final List<Object[]> LINKS = new ArrayList<>();
    private static long nextId = FIRST_ID;

    public static synchronized void clear() {
        STORE.clear();
        LINKS.clear();
        nextId = FIRST_ID;
        AppCache.clear();
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null || "".equals(pk.toString())) {
            return null;
        }
        DynamicObject o = table(entity).get(Long.valueOf(pk.toString()));
        return o == null ? null : o.copy();
    }

    public static synchronized Long save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Long pk = (Long) obj.getPkValue();
        if (pk == null || pk == 0L) {
            pk = newId();
            obj.set("id", pk);
            DynamicProperty created = type.getProperty("createtime");
            if (created != null && "date".equals(created.getKind()) && obj.get("createtime") == null) {
                obj.set("createtime", TimeServiceHelper.now());
            }
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getPkValue() == null || (Long) row.getPkValue() == 0L) {
                        row.set("id", newId());
                    }
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
        table(type.getName()).put(pk, obj.copy());
        return pk;
    }

    public static synchronized void link(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        LINKS.add(new Object[] {srcEntity, srcId, targetEntity, targetId});
    }

    public static synchronized Map<String, HashSet<Long>> findTargets(String srcEntity, Long[] srcIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        List<Long> ids = Arrays.asList(srcIds);
        for (Object[] l : LINKS) {
            if (l[0].equals(srcEntity) && ids.contains(l[1]) && table((String) l[2]).containsKey(l[3])) {
                result.computeIfAbsent((String) l[2], k -> new HashSet<>()).add((Long) l[3]);
            }
        }
        return result;
    }

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (passes(o, filters, Collections.<String, DynamicObject>emptyMap())) {
                hits.add(new Object[] {o, Collections.<String, DynamicObject>emptyMap()});
            }
        }
        sort(hits, orderBy, top);
        DynamicObject[] result = new DynamicObject[hits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((DynamicObject) hits.get(i)[0]).copy();
        }
        return result;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return load(entity, filters, null, 1).length > 0;
    }

    @SuppressWarnings("unchecked")
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for " + entity);
        }
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[] {parts[0], parts[parts.length - 1]});
                paths.add(parts[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        String entry = null;
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (type.getEntryType(head) != null) {
                entry = head;
                break;
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(o.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> fixed = entry == null ? Collections.<String, DynamicObject>emptyMap() : Collections.singletonMap(entry, row);
                if (passes(o, filters, fixed)) {
                    hits.add(new Object[] {o, fixed});
                }
            }
        }
        sort(hits, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : columns) {
            DynamicProperty p = propertyOf(type, c[0]);
            String kind = p == null || p instanceof BasedataProp ? "long" : "multilang".equals(p.getKind()) ? "text" : p.getKind();
            rowType.addProperty(new DynamicProperty(c[1], p == null ? "text" : kind, null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] hit : hits) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                List<Object> values = resolve((DynamicObject) hit[0], c[0], (Map<String, DynamicObject>) hit[1]);
                Object v = values.isEmpty() ? null : values.get(0);
                row.set(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(row);
        }
        return result;
    }

    private static DynamicProperty propertyOf(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        DynamicProperty p = null;
        for (String part : parts) {
            if (type == null) {
                return p;
            }
            p = type.getProperty(part);
            if (p == null) {
                throw new IllegalArgumentException("No property " + part + " in " + type.getName());
            }
            type = p instanceof EntryProp ? ((EntryProp) p).getItemType() : p instanceof BasedataProp ? ((BasedataProp) p).getDynamicComplexPropertyType() : null;
        }
        return p;
    }

    private static boolean passes(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> fixed) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, fixed)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> hits, String orderBy, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                final String path = parts[0];
                final int sign = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1;
                Comparator<Object[]> c = (a, b) -> {
                    List<Object> x = resolve((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]);
                    List<Object> y = resolve((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]);
                    Object vx = x.isEmpty() ? null : x.get(0);
                    Object vy = y.isEmpty() ? null : y.get(0);
                    int r = vx == null ? (vy == null ? 0 : -1) : vy == null ? 1 : compare(vx, vy);
                    return sign * r;
                };
                order = order == null ? c : order.thenComparing(c);
            }
            hits.sort(order);
        }
        if (top > 0 && hits.size() > top) {
            hits.subList(top, hits.size()).clear();
        }
    }

    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> fixedRows) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path.split("\\."), 0, fixedRows, out);
        return out;
    }

    private static void resolve(Object o, String[] parts, int i, Map<String, DynamicObject> fixed, List<Object> out) {
        if (i == parts.length || o == null) {
            out.add(o);
            return;
        }
        if (o instanceof LocaleString) {
            out.add(((LocaleString) o).getLocaleValue());
            return;
        }
        if (!(o instanceof DynamicObject)) {
            out.add(i == parts.length - 1 && parts[i].matches("[a-z]{2}_[A-Z]{2}") ? o : null);
            return;
        }
        DynamicObject d = (DynamicObject) o;
        DynamicProperty p = d.getDataEntityType().getProperty(parts[i]);
        if (p == null) {
            throw new IllegalArgumentException("No property " + parts[i] + " in " + d.getDataEntityType().getName());
        }
        if (p instanceof EntryProp && i < parts.length - 1) {
            if (fixed.containsKey(parts[i])) {
                resolve(fixed.get(parts[i]), parts, i + 1, fixed, out);
            } else if (d.getDynamicObjectCollection(parts[i]).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : d.getDynamicObjectCollection(parts[i])) {
                    resolve(row, parts, i + 1, fixed, out);
                }
            }
        } else {
            resolve(d.get(parts[i]), parts, i + 1, fixed, out);
        }
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && ((String) v).trim().matches("[-+]?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a instanceof Boolean ? text(a) : a);
        BigDecimal y = number(b instanceof Boolean ? text(b) : b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }
}
