// Stand-in for the maker's shared library: DynamicObject helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectUtil {
    public static List<String> getEntryentityProperties(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty prop : type.getProperties()) {
            names.add(prop.getName());
        }
        return names;
    }

    public static Map<String, Object> object2MapByQuery(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty prop : obj.getDynamicObjectType().getProperties()) {
            if ("entry".equals(prop.getKind())) {
                continue;
            }
            Object value = obj.get(prop.getName());
            map.put(prop.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty prop : obj.getDynamicObjectType().getProperties()) {
            map.put(prop.getName(), obj.get(prop.getName()));
        }
        return map;
    }

    public static List<Long> col2ListId(DynamicObjectCollection col, String idField) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : col) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    public static Object getBDNumberOfValue(DynamicObject baseData) {
        return baseData == null ? null : baseData.get("number");
    }

    public static long getDynamicObjectPk(DynamicObject row, String refProp) {
        Object value = row.get(refProp);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public static DynamicObjectCollection getEntryEntityData(DynamicObject bill) {
        DynamicObjectType type = bill.getDynamicObjectType();
        if (type.getEntryType("materialentry") != null) {
            return bill.getDynamicObjectCollection("materialentry");
        }
        for (DynamicProperty prop : type.getProperties()) {
            if ("entry".equals(prop.getKind())) {
                return bill.getDynamicObjectCollection(prop.getName());
            }
        }
        return new DynamicObjectCollection(type);
    }

    public static String getSelectfields(String entityKey, boolean withEntries) {
        return join(null, EntityMetadataCache.getDataEntityType(entityKey));
    }

    public static String getEntrySelectfields(String headSelect, String entityKey, String entryKey, boolean withEntries) {
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entityKey).getEntryType(entryKey);
        String entryFields = join(entryKey + ".", entryType);
        return headSelect == null || headSelect.isEmpty() ? entryFields : headSelect + "," + entryFields;
    }

    private static String join(String prefix, DynamicObjectType type) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty prop : type.getProperties()) {
            if ("entry".equals(prop.getKind()) || prop.getName().endsWith("_id")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(prefix == null ? "" : prefix).append(prop.getName());
        }
        return sb.toString();
    }
}
