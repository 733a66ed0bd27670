// Stand-in for the maker's shared library: material helpers (bd_materialinventoryinfo records, material fields).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialUtil {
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
        DynamicObject unit = material.getDynamicObject("baseunit");
        model.setValue("unit", unit == null ? null : unit.getPkValue(), row);
    }
}
