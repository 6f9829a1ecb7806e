// Stand-in for the Kingdee Cosmic platform: a search in a list's filter panel, with the values chosen there.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> values) {
        super(source);
        this.values = values;
    }

    public Object getFilterValue(String fieldName) {
        return values.get(fieldName);
    }
}
