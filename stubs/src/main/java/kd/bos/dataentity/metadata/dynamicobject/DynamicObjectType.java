// Stand-in for the host platform's dynamic object type (an entity or entry row type).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicObjectType getEntryType(String entryKey) {
        DynamicProperty p = properties.get(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
    }
}
