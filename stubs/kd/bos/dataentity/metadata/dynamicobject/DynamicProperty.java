// Stand-in for the Kingdee Cosmic platform: a property of a dynamic entity type; a plain one holds any value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private int ordinal;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue == null ? null : convert(defaultValue);
    }

    /** The value a plain property reads when unset; a collection property creates its collection. */
    public Object createDefault() {
        return defaultValue;
    }

    /** Turns a value set from code into the stored form of this property. */
    public Object convert(Object value) {
        return value;
    }

    public boolean isCollection() {
        return false;
    }
}
