// Stand-in for the Kingdee Cosmic platform: the model of a form; setValue fires propertyChanged to the form's plug-ins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initializing;
    private boolean rowsChanged;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores the flag and always returns the same object, entries included. On the
     * platform, includeEntries decides whether entry rows are loaded into the returned object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryKeyOf(String key) {
        EntryType entry = type.getEntryOf(key);
        return entry == null ? null : entry.getName();
    }

    @Override
    public Object getValue(String key) {
        String entry = getEntryKeyOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = getEntryKeyOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryKeyOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = getEntryKeyOf(key);
        DynamicObject target = dataEntity;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (initializing == 0 && !same(oldValue, newValue)) {
            IDataEntityProperty p = target.getDataEntityType().getProperty(key);
            listener.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, oldValue, newValue)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= count) {
            return count == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.getDataEntityState().clearBizChanged();
        rowsChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(i, field));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        rowsChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        int seq = 1;
        for (DynamicObject row : all) {
            if (row.getDataEntityType().getProperty("seq") != null) {
                row.set("seq", seq++);
            }
        }
        rowsChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void createNewData() {
        createNewData(new DynamicObject(type));
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public boolean getDataChanged() {
        return rowsChanged || changed(dataEntity);
    }

    private static boolean changed(DynamicObject obj) {
        if (obj.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (String name : obj.getValueNames()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(name);
            Object v = obj.getRawValue(name);
            if (p != null && p.isCollection() && v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (changed(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        rowsChanged = changed;
        if (!changed) {
            clear(dataEntity);
        }
    }

    private static void clear(DynamicObject obj) {
        obj.getDataEntityState().clearBizChanged();
        for (String name : obj.getValueNames()) {
            Object v = obj.getRawValue(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clear(row);
                }
            }
        }
    }

    /**
     * Empty in this stub, where the model lives only in memory. On the platform, it writes the
     * model's current data to the form's page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the form's entry of the rows' type shows them
        String entry = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName();
        if (entry != null && dataEntity.getDataEntityType().getProperty(entry) != null) {
            getEntryEntity(entry).clear();
            getEntryEntity(entry).addAll(rows);
        }
    }

    @Override
    public void beginInit() {
        initializing++;
    }

    @Override
    public void endInit() {
        if (initializing > 0) {
            initializing--;
        }
    }
}
