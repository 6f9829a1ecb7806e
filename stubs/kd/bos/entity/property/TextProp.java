// Stand-in for the Kingdee Cosmic platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Object createDefault() {
        return getDefaultValue() == null ? "" : getDefaultValue();
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null || value instanceof String ? value : String.valueOf(value);
    }
}
