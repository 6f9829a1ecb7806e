/*
 * Handles the set, exec/rexec and stop operations on the weekroll list for the rows the operation
 * reports as successful, and the result of the timing form opened from here. For set, the bill's
 * stored setval string opens the modal form through WeekrollOp.showSetFrom, and that form's close
 * callback returns to closedCallBack with action id mds_weekrolltime. The callback saves the
 * returned JSON on the first selected row, then either runs the bill at once (runningtype "0") or
 * creates a job and plan, records them on the bill and enables the plan. A bill whose execstatus
 * is "E" is refused before any form opens or any run starts.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

public class WeekrollListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(WeekrollListPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operatekey = afterDoOperationEventArgs.getOperateKey();
		if ("set".equals(operatekey)) {
			// only the first successful row opens the settings form
			for (Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
				DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_weekroll");
				// Returning here ends the whole handler, so successful rows after this one are not
				// handled either.
				if ("E".equals(thisBill.getString("execstatus"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("正在执行中，请稍后再试。", "WeekrollListPlugin_0", "mmc-mds-formplugin"));
					return;
				}
				WeekrollOp.showSetFrom(this.getView(), this.getClass().getName(), thisBill.getString("setval"));
				break;
			}
		} else if ("exec".equals(operatekey) || "rexec".equals(operatekey)) {
			// Unlike set, every successful row is run and opened in its own tab, but the first
			// bill found in status "E" ends the loop; rows already run stay started.
			for (Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
				DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_weekroll");
				if ("E".equals(thisBill.getString("execstatus"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("正在执行中，请稍后再试。", "WeekrollListPlugin_0", "mmc-mds-formplugin"));
					return;
				}
				// The flag is true only for rexec, so both operations share this path.
				WeekrollExecUtil.exec((Long) objid, "rexec".equals(operatekey));
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("mds_weekroll");
				showParameter.setPkId(objid);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCaption(ResManager.loadKDString("周滚动设置", "WeekrollListPlugin_1", "mmc-mds-formplugin"));
				this.getView().showForm(showParameter);
			}
		} else if ("stop".equals(operatekey)) {
			for (Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
				WeekrollOp.stop((Long) objid);
			}
			// The list is refreshed so the status and progress written by WeekrollOp.stop become
			// visible.
			BillList list = this.getView().getControl("billlistap");
			list.refresh();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the timing form's callback is handled; its action id is the one
		// WeekrollOp.showSetFrom registers.
		if ("mds_weekrolltime".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
				String resval = e.getReturnData().toString();
				JSONObject resjson = JSONArray.parseObject(resval);
				BillList list = this.getView().getControl("billlistap");
				// The returned setting applies to the first selected row only; with no selection
				// it is dropped without saving.
				ListSelectedRowCollection srows = list.getSelectedRows();
				if (srows == null || srows.isEmpty()) {
					return;
				}
				Long billid = (Long) srows.get(0).getPrimaryKeyValue();
				// A failed save is logged and shown, and nothing is run or scheduled for it.
				try {
					DynamicObject billobj = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
					billobj.set("setval", resval);
					SaveServiceHelper.save(new DynamicObject[] { billobj });
				} catch (Exception ex) {
					logger.warn(ex);
					getView().showErrorNotification(String.format(ResManager.loadKDString("运算设置保存失败：%s",
							"WeekrollListPlugin_3", "mmc-mds-formplugin"), ex.getMessage()));
					return;
				}
				// isExec arrives as the string "true" or "false" written by the timing form, which
				// fastjson turns into a Boolean.
				Boolean isexec = resjson.getBoolean("isExec");
				if (!isexec) {
					return;
				}
				if ("0".equals(resjson.getString("runningtype"))) {
					WeekrollExecUtil.exec(billid, false);
					return;
				}
				// The job is created first because the plan is built from its id; updatePlan
				// stores both ids and deletes the bill's previous schedule record before the new
				// plan is enabled.
				String jobid = WeekrollExecUtil.createJob(billid, resjson);
				String planid = WeekrollExecUtil.createPlan(jobid, resjson);
				WeekrollOp.updatePlan(billid, planid, jobid);
				ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
				scheduleManager.enableSchedule(planid);
				this.getView().showMessage(
						ResManager.loadKDString("周滚动任务分发成功。", "WeekrollListPlugin_2", "mmc-mds-formplugin"));
			}
		}
	}
}
