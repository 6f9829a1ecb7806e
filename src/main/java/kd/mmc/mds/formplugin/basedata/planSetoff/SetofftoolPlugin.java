/*
 * Handles operations on a set-off tool form. After setoff, it runs FNSetoffExecUtil.exec on the
 * records that succeeded, but only if the form has no unsaved changes. Adding, inserting or
 * deleting entry rows marks the form as changed, so row edits block setoff until the form is
 * saved.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;

/**
 * 冲减工具实体页面插件
 *
 */
public class SetofftoolPlugin extends AbstractFormPlugin  {

    /**
     * 操作事件
     *
     * @param ae
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        super.afterDoOperation(ae);

        if ("setoff".equals(ae.getOperateKey())) {

            if (this.getModel().getDataChanged()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存然后再开始冲减。",
                        "SetofftoolPlugin_0", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            // 成功操作数据
            List<Long> ids = new ArrayList<Long>(100);
            // Only keys the operation succeeded on are passed, each cast to Long.
            for (Object objid : ae.getOperationResult().getSuccessPkIds())
            {
                ids.add((Long)objid);
            }

            if (!ids.isEmpty())
            {
                FNSetoffExecUtil.exec(ids,this.getView());
            }
        }
        else if ("newentry".equals(ae.getOperateKey())
                || "insertentry".equals(ae.getOperateKey())
                || "deleteentry".equals(ae.getOperateKey()))
        {
            this.getModel().setDataChanged(true);
        }
    }
}
