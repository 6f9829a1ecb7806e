// Stand-in for the Kingdee Cosmic platform: a drop-down editor; the items shown can be replaced.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public ComboProp getProperty() {
        return (ComboProp) super.getProperty();
    }
}
