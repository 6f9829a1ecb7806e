/*
 * Runs and schedules delivery-query calculations from the settings list. The run operation
 * dispatches an immediate job through the job form, passing the row id as setid. The runset
 * operation opens the settings form with the row's stored setval. When that form closes with data,
 * the returned JSON is saved to the selected row, and if isExec is set it either runs at once or
 * builds a scheduled plan. In that case the row's plan and job ids are replaced and the old
 * schedule records deleted before the new plan is enabled.
 */
package kd.mmc.mds.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;
import kd.mmc.mds.formplugin.basedata.weekroll.WeekrollListPlugin;
import kd.mmc.mds.formplugin.basedata.weekroll.WeekrollOp;

/**
 * 发货查询运算设置
 */
public class DeliveryQuerySetListPlugin extends AbstractListPlugin {

	/**
	 * Class name of the task run by both the immediate job and scheduled plans; each receives the
	 * setting's id under setid.
	 */
	private static final String QUERY_TASK = "kd.mmc.mds.common.deliveryquery.task.DeliveryQueryTask";
	private static final Log logger = LogFactory.getLog(WeekrollListPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operatekey = e.getOperateKey();
		if ("run".equals(operatekey)) {
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
			// More than one successful row stops with an error; with none, the loop does nothing,
			// so at most one job is dispatched.
			if (ids.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。",
						"DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			for (Object objid : ids) {
				doExec(objid);
			}
		} else if ("runset".equals(operatekey)) {
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
			if (ids.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。",
						"DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			for (Object objid : ids) {
				// Reloads the row to read its current setval, which is passed to
				// WeekrollOp.showSetFrom together with this plugin's class name.
				DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_deliveryqueryset");
				WeekrollOp.showSetFrom(getView(), this.getClass().getName(), thisBill.getString("setval"));
			}
		}
	}

	private void doExec(Object objid) {
		// Builds a realtime mds job that runs as the current user in the current language. The job
		// form may run it in the background and calls back with taskcloseback when closed.
		JobInfo job = new JobInfo();
		job.setAppId("mds");
		job.setJobType(JobType.REALTIME);
		job.setName(ResManager.loadKDString("发货查询运算任务", "DeliveryQuerySetListPlugin_1", "mmc-mds-formplugin"));
		job.setRunByUserId(RequestContext.get().getCurrUserId());
		job.setRunByLang(Lang.get());
		job.setTaskClassname(QUERY_TASK);
		Map<String, Object> params = new HashMap<>();
		params.put("setid", objid);
		job.setParams(params);
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobFormInfo jobFormInfo = new JobFormInfo(job);
		jobFormInfo.setCaption(ResManager.loadKDString("发货查询运算任务执行", "DeliveryQuerySetListPlugin_2",
				"mmc-mds-formplugin"));
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setClickClassName("kd.mmc.mds.common.deliveryquery.task.DeliveryQueryClick");
		JobForm.dispatch(jobFormInfo, getView());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// taskcloseback just reloads the list after the job form closes. The mds_weekrolltime
		// callback with return data carries the settings JSON.
		if (StringUtils.equals(e.getActionId(), "taskcloseback")) {
			getView().invokeOperation("refresh");
		} else if ("mds_weekrolltime".equals(e.getActionId()) && e.getReturnData() != null) {
			String resval = e.getReturnData().toString();
			JSONObject parseObject = JSONArray.parseObject(resval);
			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection srows = list.getSelectedRows();
			// With no selected row there is nowhere to store the settings, so the returned JSON is
			// dropped.
			if (srows == null || srows.isEmpty()) {
				return;
			}
			// The settings are attached to the first selected row.
			Long billid = (Long) srows.get(0).getPrimaryKeyValue();
			// A save failure is logged and shown, and then neither a run nor a plan is created.
			try {
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(billid, "mds_deliveryqueryset");
				loadSingle.set("setval", resval);
				SaveServiceHelper.save(new DynamicObject[] { loadSingle });
			} catch (Exception ex) {
				logger.warn(ex);
				getView().showErrorNotification(String.format(ResManager.loadKDString("运算设置保存失败：%s",
						"DeliveryQuerySetListPlugin_5", "mmc-mds-formplugin"), ex.getMessage()));
				return;
			}
			if (!parseObject.getBoolean("isExec")) {
				return;
			}
			// A runningtype of "0" runs once now through the same path as the run operation. Any
			// other value builds a scheduled plan from the returned JSON.
			if ("0".equals(parseObject.getString("runningtype"))) {
				doExec(billid);
			} else {
				// Plan and job numbers each use their own prefix plus a suffix from
				// SetOffCommonUtil.getDateString().
				String planno = "deliveryqueryplan-" + SetOffCommonUtil.getDateString();
				String planname = ResManager.loadKDString("发货查询运算计划", "DeliveryQuerySetListPlugin_3",
						"mmc-mds-formplugin");
				String jobno = "deliveryqueryjob-" + SetOffCommonUtil.getDateString();
				String jobname = ResManager.loadKDString("发货查询运算任务", "DeliveryQuerySetListPlugin_1",
						"mmc-mds-formplugin");
				Map<String, Object> scheduleParams = new HashMap<>(10);
				scheduleParams.put("setid", billid);
				MDSCreatePlanTask plantask = new MDSCreatePlanTask(QUERY_TASK, jobno, jobname, planno, planname,
						parseObject, scheduleParams);
				plantask.CreatePlan();
				// The new plan and job ids are stored on the row before the schedule is enabled.
				this.updatePlan(billid, plantask.getPlanid(), plantask.getJobid());
				ScheduleManager scheduleManager = ServiceFactory
						.getService(ScheduleManager.class);
				scheduleManager.enableSchedule(plantask.getPlanid());
				getView().showMessage(ResManager.loadKDString("发货查询运算任务分发成功。", "DeliveryQuerySetListPlugin_4",
						"mmc-mds-formplugin"));
			}
		}
	}

	private void updatePlan(Long billid, String scheduleId, String jobId) {
		DynamicObject deliveryset = BusinessDataServiceHelper.loadSingle(billid, "mds_deliveryqueryset");
		// The old ids are read before being overwritten, so once the new ids are saved the
		// previous schedule and job records can be deleted.
		String oldPlanId = deliveryset.getString("planid");
		String oldJobId = deliveryset.getString("jobid");
		deliveryset.set("planid", scheduleId);
		deliveryset.set("jobid", jobId);
		SaveServiceHelper.save(new DynamicObject[] { deliveryset });
		QFilter qF = new QFilter("id", "=", oldPlanId);
		DeleteServiceHelper.delete("sch_schedule", new QFilter[] { qF });
		qF = new QFilter("id", "=", oldJobId);
		DeleteServiceHelper.delete("sch_job", new QFilter[] { qF });
	}

}
