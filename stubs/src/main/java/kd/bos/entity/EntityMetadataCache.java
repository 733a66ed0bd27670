// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.metadata.form.FormMetadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMetadata meta = FormMetadata.load(entityNumber);
        return meta == null ? null : meta.getEntityType();
    }
}
