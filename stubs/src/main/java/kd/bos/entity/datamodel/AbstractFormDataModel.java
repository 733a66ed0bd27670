// Stand-in for the host platform's form data model over one live data entity.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    public AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * Ignores includeEntries and returns the same object as getDataEntity(), whereas on the
     * platform passing true also loads entry rows that have not yet been loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    public String getEntryKeyOf(String fieldKey) {
        if (entityType.getProperty(fieldKey) != null) {
            return null;
        }
        for (DynamicProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(fieldKey) != null) {
                return p.getName();
            }
        }
        return null;
    }

    public DynamicProperty getProperty(String fieldKey) {
        String entryKey = getEntryKeyOf(fieldKey);
        DynamicObjectType type = entryKey == null ? entityType : entityType.getEntryType(entryKey);
        return type.getProperty(fieldKey);
    }

    private DynamicObject target(String key, int row) {
        String entryKey = getEntryKeyOf(key);
        return entryKey == null ? dataEntity : getEntryEntity(entryKey).get(row);
    }

    private int currentRowOf(String key) {
        String entryKey = getEntryKeyOf(key);
        return entryKey == null ? 0 : getEntryCurrentRowIndex(entryKey);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRowOf(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        ChangeData change = assign(key, value, row);
        if (change != null) {
            firePropertyChanged(key, new ChangeData[]{change}, false);
        }
    }

    public ChangeData assign(String key, Object value, int row) {
        DynamicObject obj = target(key, row);
        if (getProperty(key) instanceof BasedataProp && (value instanceof Number || value instanceof String)) {
            String text = value.toString().trim();
            value = text.isEmpty() ? null : text.matches("-?\\d+") ? Long.valueOf(text) : value;
        }
        Object oldValue = obj.get(key);
        obj.set(key, value);
        Object newValue = obj.get(key);
        if (same(oldValue, newValue)) {
            return null;
        }
        return new ChangeData(row, oldValue, newValue, obj);
    }

    public void firePropertyChanged(String key, ChangeData[] changes, boolean batch) {
        if (initializing || changes.length == 0) {
            return;
        }
        PropertyChangedArgs all = new PropertyChangedArgs(getProperty(key), changes);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforePropertyChanged(all);
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (batch && p.isSupportBatchPropChanged()) {
                p.propertyChanged(all);
            } else {
                for (ChangeData change : changes) {
                    p.propertyChanged(new PropertyChangedArgs(all.getProperty(), new ChangeData[]{change}));
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject && a != b) {
            Object pa = ((DynamicObject) a).getPkValue();
            return pa != null && Objects.equals(pa, ((DynamicObject) b).getPkValue());
        }
        return a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public EntityType getEntityEntity(String entryKey) {
        return (EntityType) entityType.getEntryType(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] created = new int[values.getRowCount()];
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(created[i]);
            for (Map.Entry<String, Object> value : values.getRow(i).entrySet()) {
                row.set(value.getKey(), value.getValue());
            }
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /**
     * Does nothing, whereas the platform's model records the flag that marks its data as changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
