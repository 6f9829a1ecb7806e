// Stand-in for the Kingdee Cosmic platform: a base data editor; a click opens its F7 look-up list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Opens the F7 list of the referenced entity; the rows chosen there become the field's value. */
    @Override
    public void click() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        String entry = model.getEntryKeyOf(getKey());
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        Object property = getProperty();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setLookUp(true);
        list.setMultiSelect(property instanceof MulBasedataProp);
        DynamicObject owner = row >= 0 ? model.getEntryRowEntity(entry, row) : model.getDataEntity();
        list.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId(owner));
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, getProperty(), row, list,
                row >= 0 ? model.getValue(getKey(), row) : model.getValue(getKey()));
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        ((FormView) getView()).showChild(list, data -> selected(data, row));
    }

    private void selected(Object data, int row) {
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
        Object value = getProperty() instanceof MulBasedataProp ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
        if (row >= 0) {
            getModel().setValue(getKey(), value, row);
        } else {
            getModel().setValue(getKey(), value);
        }
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(new AfterF7SelectEvent(this, row));
        }
    }
}
