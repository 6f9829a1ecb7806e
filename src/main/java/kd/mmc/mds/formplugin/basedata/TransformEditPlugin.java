/*
 * Limits the unit lookups on a before/after material transformation form to the units tied to the
 * matching material. registerListener attaches this plugin to both unit fields. When either lookup
 * opens, beforeF7Select reads the paired material from the model, fetches its unit ids through
 * BaseDataServiceHelper, and adds an id filter to the lookup list.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TransformEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener{

    private static final String MATERIELBEFORE = "materielbefore";
    private static final String UNITBEFORE = "unitbefore";
    private static final String MATERIELAFTER = "materielafter";
    private static final String UNITAFTER = "unitafter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both unit controls are used without a null check, so the form must contain unitbefore
        // and unitafter.
        UnitEdit unitBefore = this.getView().getControl(UNITBEFORE);
        unitBefore.addBeforeF7SelectListener(this);

        UnitEdit unitAfter = this.getView().getControl(UNITAFTER);
        unitAfter.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The list stays empty when no material is chosen or the field is neither unit. The filter
        // is still added in that case, using the empty list.
        List<Long> unitList = new ArrayList<>(16);
        if (UNITBEFORE.equals(name)) {
            DynamicObject materielBefore = (DynamicObject)this.getModel().getValue(MATERIELBEFORE);
            if (materielBefore != null) {
                // The material's id and its base unit id are passed to the helper, and every unit
                // id it returns is added to unitList.
                List<Long> unitBeforeList = BaseDataServiceHelper.getAssistMUListResult(materielBefore.getLong("id"), materielBefore.getLong("baseunit.id"), "1", true);
                unitList.addAll(unitBeforeList);
            }
        } else if(UNITAFTER.equals(name)){
            DynamicObject materielAfter = (DynamicObject)this.getModel().getValue(MATERIELAFTER);
            if (materielAfter != null) {
                List<Long> unitAfterList = BaseDataServiceHelper.getAssistMUListResult(materielAfter.getLong("id"), materielAfter.getLong("baseunit.id"), "1", true);
                unitList.addAll(unitAfterList);
            }
        }
        QFilter qFilter = new QFilter("id", "in", unitList);
        // The id filter is added alongside any filters the lookup list already has.
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }
}
