// Stand-in for the host platform's dynamic property (one field of an entity type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String caption;
    private final String defaultValue;

    public DynamicProperty(String name, String kind, String caption, String defaultValue) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getCaption() {
        return caption == null ? name : caption;
    }

    /** The value a new data entity gets, from the text after ':' in the metadata, or null. */
    public String getDefaultValue() {
        return defaultValue;
    }
}
