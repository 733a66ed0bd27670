// Stand-in for the host platform's dynamic property (one field of an entity type).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String caption;
    private final List<String> comboValues;

    public DynamicProperty(String name, String kind, String caption, List<String> comboValues) {
        this.name = name;
        this.kind = kind;
        this.caption = caption;
        this.comboValues = comboValues;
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

    public List<String> getComboValues() {
        return comboValues;
    }

    @Override
    public String toString() {
        return name;
    }
}
