/*
 * Builds the select list for the batch receive load from entity metadata. It takes every header
 * property by name and, of the entry properties, only materialentry's, each prefixed with
 * "materialentry."; any other entry is left out. The joined list is stored on the context for the
 * data point to load with.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Default selector: every header field of the context's entity plus every field of its
 * "materialentry" entry, e.g. "id,billno,supplier,...,materialentry.id,materialentry.qty,...".
 */
public class DefaultBatchReceiveGetSelector implements IBatchReceiveGetSelector {

    private static final String ENTRY_KEY = "materialentry";

    @Override
    public void getSelector(PurBatchReceiveContext context) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(context.getEnttityKey());
        // An entity with no metadata leaves the select fields unset.
        if (type == null) {
            return;
        }
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            } else if (ENTRY_KEY.equals(property.getName())) {
                // Item type properties are prefixed so the load reads them as entry fields.
                for (DynamicProperty entryProperty : ((EntryProp) property).getItemType().getProperties()) {
                    fields.add(ENTRY_KEY + "." + entryProperty.getName());
                }
            }
        }
        context.setSelectFields(String.join(",", fields));
    }
}
