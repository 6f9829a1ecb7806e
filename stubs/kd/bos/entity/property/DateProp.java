// Stand-in for the Kingdee Cosmic platform: a date field; takes a Date or milliseconds.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof Date && !value.getClass().equals(Date.class)) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
