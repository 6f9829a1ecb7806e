/*
 * Drives the single weekroll bill form: the same set, exec/rexec and stop operations as the list,
 * but for the open bill, plus a polling progress bar. onProgress reloads the bill from the
 * database on each tick and copies its log entries, accstatus, progress and status into the model,
 * stopping the bar when the status is final or progress reaches 100. After these model writes the
 * changed flags are cleared, so the form is not left marked dirty by values that are already
 * saved. checkStat guards set and exec: the bill must already be saved (id above zero) and must
 * not be in status "E".
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

public class WeekrollPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String CON_STATUS = "accstatus";

	private static final Log logger = LogFactory.getLog(WeekrollPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is added only when the form has the progress bar control.
		ProgressBar progressBar = this.getControl("progressbarap");
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		ProgressBar progressBar = this.getControl("progressbarap");
		// Polling starts on every data bind, so a bill that is already running shows its progress
		// when opened.
		progressBar.start();
		progressBar.setPercent(0);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operatekey = afterDoOperationEventArgs.getOperateKey();
		Long billid = (Long) this.getModel().getValue("id");
		if ("set".equals(operatekey)) {
			if(!checkStat()) {
				return;
			}
			String setval = (String) this.getModel().getValue("setval");
			WeekrollOp.showSetFrom(this.getView(), this.getClass().getName(), setval);
		} else if ("exec".equals(operatekey) || "rexec".equals(operatekey)) {
			if(!checkStat()) {
				return;
			}
			// 初始化进度条
			ProgressBar progressBar = this.getControl("progressbarap");
			progressBar.start();
			progressBar.setPercent(0);
			// Only the displayed progress is reset here; onProgress takes its value from the
			// reloaded bill, not from the model.
			this.getModel().setValue("calculatepro", 0);
			WeekrollExecUtil.exec(billid, "rexec".equals(operatekey));
			// The model values were changed for display only, so the dirty flag is cleared to
			// avoid a save prompt.
			this.getModel().setDataChanged(false);
		} else if ("stop".equals(operatekey)) {
			if (billid <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先保存数据。", "WeekrollPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			// The model status is set locally so the form shows "C" at once, while WeekrollOp.stop
			// writes it to the database.
			this.getModel().setValue("execstatus", "C");
			WeekrollOp.stop(billid);
			this.getModel().setDataChanged(false);
		}
	}

	private boolean checkStat() {
		Long billid = (Long) this.getModel().getValue("id");
		if (billid <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先保存数据。", "WeekrollPlugin_0", "mmc-mds-formplugin"));
			return false;
		}
		DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
		if ("E".equals(thisBill.getString("execstatus"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("正在执行中，请稍后再试。", "WeekrollPlugin_1", "mmc-mds-formplugin"));
			return false;
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("mds_weekrolltime".equals(e.getActionId())) {
			if (e.getReturnData() != null) {
				String resval = e.getReturnData().toString();
				Long billid = (Long) this.getModel().getValue("id");
				// Only setval is loaded and saved, and the same value is written to the model,
				// whose changed flag for that field is then reset so it does not count as an
				// unsaved edit.
				DynamicObject weekroll = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll", "setval");
				this.getModel().setValue("setval", resval);
				weekroll.set("setval", resval);
				SaveServiceHelper.save(new DynamicObject[] { weekroll });
				JSONObject resjson = JSONArray.parseObject(resval);
				int ordinal = this.getModel().getProperty("setval").getOrdinal();
				this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
				if (resjson.getBoolean("isExec")) {
					if ("0".equals(resjson.getString("runningtype"))) {
						// 初始化进度条
						ProgressBar progressBar = this.getControl("progressbarap");
						progressBar.start();
						progressBar.setPercent(0);
						this.getModel().setValue("calculatepro", 0);
						int calculateproOrdinal = this.getModel().getProperty("calculatepro").getOrdinal();
						this.getModel().getDataEntity().getDataEntityState().setBizChanged(calculateproOrdinal, false);
						// 立即执行
						WeekrollExecUtil.exec(billid, false);
						return;
					}
					// Timed run: the plan is enabled before updatePlan records the new ids and
					// deletes the previous schedule record.
					String jobid = WeekrollExecUtil.createJob(billid, resjson);
					String planid = WeekrollExecUtil.createPlan(jobid, resjson);
					ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
					scheduleManager.enableSchedule(planid);
					WeekrollOp.updatePlan(billid, planid, jobid);
					this.getView().showMessage(
							ResManager.loadKDString("周滚动任务分发成功。", "WeekrollPlugin_2", "mmc-mds-formplugin"));
				}
			}
		}
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// The id stays 0 if it cannot be read, and a 0 id ends the tick without any database load.
		Long id = 0L;
		try {
			id = (Long) this.getModel().getValue("id");
		} catch (Exception e) {
			logger.warn(e);
		}
		Long zero = 0L;
		if (zero.compareTo(id) == 0) {
			return;
		}
		DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_weekroll");
		this.getModel().updateEntryCache(thisBill.getDynamicObjectCollection("logentry"));
		this.getView().updateView("logentry");
		String stats = thisBill.getString("execstatus");
		String bstats = thisBill.getString(CON_STATUS);
		this.getModel().setValue(CON_STATUS, bstats);
		// Progress is capped at 100, so a stored 130 is shown as 100.
		int percent = thisBill.getBigDecimal("calculatepro").intValue();
		if (percent > 100) {
			percent = 100;
		}
		progressEvent.setProgress(percent);
		// Statuses "A", "B" and "C" end polling and copy the stored status as it is.
		if ("A".equals(stats) || "B".equals(stats) || "C".equals(stats)) {
			ProgressBar progressBar = this.getControl("progressbarap");
			progressEvent.setProgress(percent);
			progressBar.stop();
			this.getModel().setValue("calculatepro", percent);
			this.getModel().setValue("execstatus", stats);
			this.getModel().setDataChanged(false);
			return;
		}
		this.getModel().setValue("calculatepro", percent);
		// Reaching 100 in any other status stops the bar, copies stime, etime and summin and sets
		// "D"; below 100 the status shown is "E".
		if (percent == 100) {
			ProgressBar progressBar = this.getControl("progressbarap");
			progressBar.stop();
			this.getModel().setValue("stime", thisBill.getDate("stime"));
			this.getModel().setValue("etime", thisBill.getDate("etime"));
			this.getModel().setValue("summin", thisBill.getBigDecimal("summin"));
			this.getModel().setValue("execstatus", "D");
		} else {
			this.getModel().setValue("execstatus", "E");
		}
		this.getModel().setDataChanged(false);
	}

}
