// Stand-in for the Kingdee Cosmic platform: the event before the F7 list of a filter panel column opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
