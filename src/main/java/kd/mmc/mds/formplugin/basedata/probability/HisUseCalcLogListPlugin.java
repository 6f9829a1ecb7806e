/*
 * Log list plugin: when opened with a "number" custom parameter, it presets the filter column
 * "number" to that value. After a suspend, it sets status "D" on the succeeded rows and reloads
 * the list.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

public class HisUseCalcLogListPlugin extends AbstractListPlugin {
    private static final String SUSPEND = "suspend";

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        String number = this.getView().getFormShowParameter().getCustomParam("number");
        if(StringUtils.isNotEmpty(number)) {
            FilterColumn filterColumn = e.getFilterColumn("number");
            // Only a default value is set, and a container without that column is left untouched.
            if(filterColumn != null){
                filterColumn.setDefaultValues(new Object[]{number});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operatekey = e.getOperateKey();
        if (SUSPEND.equals(operatekey)) {
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            // Only keys whose suspend succeeded are updated, and an empty result skips both the
            // update and the refresh.
            if(!ids.isEmpty()) {
                ProbabilityUtil.updateHisUseCalcLogCalStatus(ids, "D");
                BillList list = this.getView().getControl("billlistap");
                list.refresh();
            }
        }
    }

}
