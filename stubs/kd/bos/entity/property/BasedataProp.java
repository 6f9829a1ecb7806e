// Stand-in for the Kingdee Cosmic platform: a reference to base data; holds the referenced object or its key until read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity for a value held by that object. */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0 ? null : ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }
}
