/*
 * Keeps a stock-up scheme's data fetch setting in line with its plan type. Changing the plan type
 * clears the chosen setting. The setting's picker lists only entries whose type equals the current
 * plan type, so a new pick matches the plan type.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class StockUpSchemeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String PLANTYPE = "plantype";
    private static final String DATAFETCHSET = "datafetchset";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datafetchset = this.getControl(DATAFETCHSET);
        if (datafetchset != null) {
            datafetchset.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (PLANTYPE.equals(name)) {
            // Clearing here stops a setting of another type from staying selected after the plan
            // type changes.
            this.getModel().setValue(DATAFETCHSET, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (DATAFETCHSET.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            Object plantype = this.getModel().getValue(PLANTYPE);
            // The filter is built each time the picker opens, from the plan type held in the model
            // at that moment.
            QFilter filter = new QFilter("type", "=", plantype);
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }
}
