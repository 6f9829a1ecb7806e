/*
 * Narrows the BOM picker in the detail entry to enabled BOMs with status "C". When the row already
 * has a material, it also adds a condition on that material. The listener is attached in
 * registerListener, and the extra condition is added just before the picker opens.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ZYPOCFcDataEdit4BOMFilter extends AbstractFormPlugin implements BeforeF7SelectListener {



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit bom = (BasedataEdit)getView().getControl("bom");
        bom.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if("bom".equals(fieldKey)) {
            // Row being edited; its materialid decides whether the material condition is added.
            int rowindex = e.getRow();
            DynamicObject material = getModel().getEntryEntity("detailentity").get(rowindex).getDynamicObject("materialid");
            QFilter qfilter = new QFilter("enable", "=", "1")
                    .and("status","=","C");
            if (material != null) {
                qfilter.and("material", "=", material.getPkValue());
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // The condition is appended to the picker's existing filters instead of replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
}
