// Stand-in for the Kingdee Cosmic platform: a text editor.
package kd.bos.form.field;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class TextEdit extends FieldEdit {
    /** The entry that holds the field, or null for a header field. */
    public String getEntryKey() {
        return ((AbstractFormDataModel) getModel()).getEntryKeyOf(getKey());
    }
}
