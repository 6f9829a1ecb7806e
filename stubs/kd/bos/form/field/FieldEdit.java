// Stand-in for the Kingdee Cosmic platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private LocaleString caption;

    public String getFieldKey() {
        return getKey();
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryKey() {
        EntryType entry = getModel().getDataEntityType().getEntryOf(getKey());
        return entry == null ? null : entry.getName();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
