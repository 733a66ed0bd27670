// Stand-in for the host platform's dynamic property (one field of an entity type).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String caption;

    public DynamicProperty(String name, String kind, String caption, List<String> comboValues) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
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
}
