/*
 * Acts on list operations for set-off logs. After setoff, each log the operation succeeded on is
 * loaded, and the set-off tool ids in its tool entry rows are gathered and passed to
 * FNSetoffExecUtil.exec, with one call per log. After stopwork, SetOffCommonUtil.stoptask is
 * called for each key that succeeded. Both branches then refresh the billlistap list once all keys
 * are handled.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

public class SetoffLogListPlugin extends AbstractListPlugin {
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operatekey = e.getOperateKey();
		if ("setoff".equals(operatekey)) {
	        List<Object> ids = e.getOperationResult().getSuccessPkIds();
	        for (Object objid : ids) {
	            // 加载日志数据
	            DynamicObject setofflog = BusinessDataServiceHelper.loadSingle(objid,"mds_setofflog");
	            // 冲减工具ID
	            DynamicObjectCollection entrys = setofflog.getDynamicObjectCollection("setofftoolentry");
	            // Built fresh for each log, so each call gets only that log's tools; 100 is only
	            // the starting capacity.
	            List<Long> setoffIds = new ArrayList<Long>(100);
	            for (DynamicObject item : entrys) {
	                setoffIds.add(item.getDynamicObject("setoffid").getLong("id"));
	            }
	            // A log with no tool rows starts no execution.
	            if (!setoffIds.isEmpty()) {
	                FNSetoffExecUtil.exec(setoffIds,null);
	            }
	        }
	        BillList list = this.getView().getControl("billlistap");
	        list.refresh();
		}else if ("stopwork".equals(operatekey)) {
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
            for (Object objid : ids) {
                SetOffCommonUtil.stoptask((Long) objid);
            }
            BillList list = this.getView().getControl("billlistap");
            list.refresh();
            // After stopping, the whole view is refreshed as well as the list.
            this.getView().updateView();
        }
	}
}
