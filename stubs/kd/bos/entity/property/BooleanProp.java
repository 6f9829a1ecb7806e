// Stand-in for the Kingdee Cosmic platform: a checkbox field; takes true/false, "1"/"0" and "true"/"false".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Object createDefault() {
        return getDefaultValue() == null ? Boolean.FALSE : getDefaultValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
