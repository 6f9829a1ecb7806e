// Stand-in for the Kingdee Cosmic platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Object createDefault() {
        return getDefaultValue() == null ? Integer.valueOf(0) : getDefaultValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : Integer.valueOf(s);
    }
}
