// Stand-in for the Kingdee Cosmic platform: a decimal field; unset it reads 0.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Object createDefault() {
        return getDefaultValue() == null ? BigDecimal.ZERO : getDefaultValue();
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
