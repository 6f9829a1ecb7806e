/*
 * Fills organization defaults on a new stock-up status record and passes the current organization
 * along on save-and-new.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 备货状态编辑界面插件
 */
public class StockStatusEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Org, use org and create org all default to the organization of the current request.
        long orgId  = RequestContext.get().getOrgId();
        this.getModel().setValue("org",orgId);
        this.getModel().setValue("useorg",orgId);
        this.getModel().setValue("createorg",orgId);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save-and-new operation stores the current org id, as a string, in the form's
        // custom parameter useorgId before the operation runs.
        if(args.getSource() instanceof SaveAndNew) {
            long orgId  = RequestContext.get().getOrgId();
            this.getView().getFormShowParameter().setCustomParam("useorgId", String.valueOf(orgId));
        }
    }
}
