/*
 * Filters a plan data list so that it shows only rows whose version has the version type of the
 * current form and that the current user created. mds_mdsplandatamulti uses the same type, "1", as
 * mds_mdsplandata. The item click handlers are overridden with empty bodies that do not call the
 * base class.
 */
package kd.mmc.mds.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FCPlanDataColumnentryMultiListPlugin extends AbstractListPlugin{
    @Override
    public void setFilter(SetFilterEvent e) {
        String formid = ((ListView) getView()).getBillFormId();
        getModel().getDataEntity();
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        QFilter filter = null;
        // The current user's id is joined to the version type filter as a creator condition.
        long userId = RequestContext.get().getCurrUserId();
        if ("mds_forecastplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","0");
        }
        else if ("mds_dpsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","2");
        }
        else if ("mds_mdsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","1");
        }
        else if("mds_mdsplandatamulti".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype","=","1");
        }
        

        // The creator condition is added only when a version type filter was chosen above.
        if (filter != null) {
            filter.and("creator.id", "=", userId);
        }
       
        filters.add(filter);
        // The condition that id is not 0 is added on every call, whichever form id the list has.
        filters.add(new QFilter("id","!=",0));
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
       
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
       
    }
}
