// Stand-in for the host platform's business data service (loads whole objects from the in-memory store).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for " + entity);
        }
        return new DynamicObject(type);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        // selectFields is ignored here and every field is loaded, while the platform loads only
        // the listed ones.
        return DataStore.load(entity, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.load(entity, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    /**
     * This body is empty, while the platform loads the referenced data.
     */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
    }
}
