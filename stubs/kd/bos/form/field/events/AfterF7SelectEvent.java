// Stand-in for the Kingdee Cosmic platform: the event after an F7 look-up set its value.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, int currentRowIndex) {
        super(source);
        this.currentRowIndex = currentRowIndex;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
