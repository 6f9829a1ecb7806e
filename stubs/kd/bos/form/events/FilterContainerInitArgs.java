// Stand-in for the Kingdee Cosmic platform: the event in which list plug-ins set up the filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.function.Function;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Function<String, FilterColumn> columns;

    public FilterContainerInitArgs(Object source, Function<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.apply(fieldName);
    }
}
