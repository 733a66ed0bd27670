// Stand-in for the host platform's entity type (the type of a bill header or of an entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return this;
    }
}
