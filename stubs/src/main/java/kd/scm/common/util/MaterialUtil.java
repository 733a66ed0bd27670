// Stand-in for the maker's shared library: material helpers (bd_materialinventoryinfo records, material fields).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialUtil {
    private static final String[][] MATERIAL_FIELDS = {{"unit", "baseunit"}, {"materialname", "name"}};

    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId,
            String selectFields) {
        Map<Object, DynamicObject> result = new HashMap<>();
        DynamicObject[] infos = BusinessDataServiceHelper.load("bd_materialinventoryinfo", selectFields,
                new QFilter[] {new QFilter("masterid", "in", materialIds)});
        for (DynamicObject info : infos) {
            Long materialId = info.getLong("masterid.id");
            if (!result.containsKey(materialId) || info.getLong("createorg.id") == orgId) {
                result.put(materialId, info);
            }
        }
        return result;
    }

    public static void materialChanged(IDataModel model, String propName, DynamicObject material, String entryKey,
            int row) {
        DynamicObjectType rowType = model.getEntryEntity(entryKey).getDynamicObjectType();
        DynamicObjectType materialType = material.getDynamicObjectType();
        for (String[] pair : MATERIAL_FIELDS) {
            if (rowType.getProperty(pair[0]) != null && materialType.getProperty(pair[1]) != null) {
                Object value = material.get(pair[1]);
                model.setValue(pair[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, row);
            }
        }
    }
}
