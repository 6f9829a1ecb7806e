/*
 * After a suspend run from the list, passes only the ids that succeeded to
 * ProbabilityUtil.updateGeneralLogCalStatus with status D, then refreshes the bill list.
 */
package kd.mmc.mds.formplugin.stockup;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 计算日志主界面插件
 *
 */
public class GeneralLogListPlugin extends AbstractListPlugin {

    private static final String SUSPEND = "suspend";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        String operatekey = e.getOperateKey();

        if(SUSPEND.equals(operatekey)){
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            // If no record succeeded, neither the status update nor the refresh runs.
            if(!ids.isEmpty()){
                // D--已停止
                ProbabilityUtil.updateGeneralLogCalStatus(ids, "D");
                BillList list = this.getView().getControl("billlistap");
                list.refresh();
            }
        }
    }
}
