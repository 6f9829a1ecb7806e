// Stand-in for the Kingdee Cosmic platform: the event before the editor of a flex field (auxiliary properties) closes.
package kd.bos.form.events;

import java.util.EventObject;

public class FlexBeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String flexKey;

    public FlexBeforeClosedEvent(Object source, String flexKey) {
        super(source);
        this.flexKey = flexKey;
    }

    public String getFlexKey() {
        return flexKey;
    }
}
