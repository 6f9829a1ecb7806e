// Stand-in for the Kingdee Cosmic platform: an entity type with its properties; unknown ones are created on first use.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public synchronized DynamicProperty addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            return (DynamicProperty) old;
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        return property;
    }

    public DynamicProperty getOrCreateProperty(String propertyName) {
        DynamicProperty p = getProperty(propertyName);
        return p != null ? p : addProperty(new DynamicProperty(propertyName));
    }

    /** The name of the primary key property. */
    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    public String toString() {
        return name;
    }
}
