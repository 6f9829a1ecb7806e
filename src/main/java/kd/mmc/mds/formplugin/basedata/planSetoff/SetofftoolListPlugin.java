/*
 * After the setoff operation on the list, casts the keys of records that succeeded to Long and
 * passes them with the list view to FNSetoffExecUtil.exec; other operations are ignored.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;

/**
 * 冲减工具列表插件
 *
 */
public class SetofftoolListPlugin extends AbstractListPlugin {
     /**
     * 操作事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operatekey = afterDoOperationEventArgs.getOperateKey();
        if ("setoff".equals(operatekey)) {
            // 成功操作数据
            List<Long> ids = new ArrayList<Long>(100);
            for (Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds())
            {
                ids.add((Long)objid);
            }
            // Nothing runs when no record succeeded.
            if (!ids.isEmpty())
            {
                FNSetoffExecUtil.exec(ids,this.getView());
            }
        }
    }
}
