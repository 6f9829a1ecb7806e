/*
 * After a successful suspend of the open log record, sets calstatus to "D", writes it straight to
 * the database, and marks the model unchanged before refreshing.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HisUseCalcLogEditPlugin extends AbstractFormPlugin {
    private static final String SUSPEND = "suspend";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operatekey = e.getOperateKey();
        if (SUSPEND.equals(operatekey) && e.getOperationResult().isSuccess()) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            dynamicObject.set("calstatus", "D");
            SaveServiceHelper.update(dynamicObject);
            // Clearing the flag keeps the locally set status from counting as an unsaved edit.
            this.getModel().setDataChanged(false);
            this.getView().updateView();
        }
    }
}
