// Stand-in for the Kingdee Cosmic platform: an entity's design metadata: its header fields, then each entry and its fields, in order.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(DynamicObjectType type) {
        add(type);
    }

    private void add(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            items.add(new EntityItem<>(p.getName()));
            if (p instanceof EntryProp) {
                add(((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
