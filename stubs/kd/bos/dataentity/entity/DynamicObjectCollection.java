// Stand-in for the Kingdee Cosmic platform: the rows of an entry or multi-select field; it notes when it is changed.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private DynamicObject parent;
    private boolean modified;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    /** True when rows were added, removed or moved, or a row was changed, since it was loaded. */
    public boolean isModified() {
        if (modified) {
            return true;
        }
        for (DynamicObject row : this) {
            if (row.isDirty()) {
                return true;
            }
        }
        return false;
    }

    public void clearModified() {
        modified = false;
        for (DynamicObject row : this) {
            row.clearDirty();
        }
    }

    @Override
    public boolean add(DynamicObject e) {
        modified = true;
        return super.add(e);
    }

    @Override
    public void add(int index, DynamicObject e) {
        modified = true;
        super.add(index, e);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        modified = true;
        return super.addAll(c);
    }

    @Override
    public DynamicObject remove(int index) {
        modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        modified = true;
        return super.remove(o);
    }

    @Override
    public boolean removeIf(Predicate<? super DynamicObject> filter) {
        modified = true;
        return super.removeIf(filter);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        modified = true;
        return super.removeAll(c);
    }

    @Override
    public void clear() {
        modified = true;
        super.clear();
    }

    @Override
    public DynamicObject set(int index, DynamicObject e) {
        modified = true;
        return super.set(index, e);
    }

    @Override
    public void sort(Comparator<? super DynamicObject> c) {
        modified = true;
        super.sort(c);
    }
}
