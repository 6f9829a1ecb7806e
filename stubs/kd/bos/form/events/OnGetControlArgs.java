// Stand-in for the Kingdee Cosmic platform: the event in which a plug-in may supply a control; nothing fires it here.
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public OnGetControlArgs(Object source) {
        super(source);
    }
}
