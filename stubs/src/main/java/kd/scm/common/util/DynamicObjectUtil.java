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
        DynamicObject value = row.getDynamicObject(refProp);
        return value == null ? 0L : value.getLong("id");
    }

    public static DynamicObjectCollection getEntryEntityData(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry");
    }

    public static String getSelectfields(String entityKey, boolean withEntries) {
        return join("", EntityMetadataCache.getDataEntityType(entityKey));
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
            sb.append(prefix).append(prop.getName());
        }
        return sb.toString();
    }
}
