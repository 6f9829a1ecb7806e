/*
 * Adjusts a list view after its operations finish. Stopping drops the selection and then reloads
 * the rows, calculate-listing only redraws the view, and every other operation key is left alone.
 */
package kd.mmc.mds.formplugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

/**
 * 供应组织分配方案执行助手
 */
public class DPSPlanExceListPlugin extends AbstractListPlugin {
	/**
	 * 终止后清空选择并刷新列表，运算后刷新界面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operatekey = args.getOperateKey();
		if ("suspend".equals(operatekey)) {
			((ListView) this.getView()).clearSelection();
			((ListView) this.getView()).refresh();
		} else if ("calculatlisting".equals(operatekey)) {
			this.getView().updateView();
		}
	}
}
