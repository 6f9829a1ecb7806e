// Stand-in for the Kingdee Cosmic platform: a multi-select base data field: rows with fbasedataid.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBasedataProp extends EntryProp {
    public String getBaseEntityId() {
        return ((BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid")).getBaseEntityId();
    }

    /** Takes the rows themselves, or the keys or objects of the chosen base data. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }
}
