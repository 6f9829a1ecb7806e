/*
 * List plugin for the history usage calculation settings entity mds_hisuseset. The "run" operation
 * starts HisUseTask for one selected row through TaskTrigger. When the task's form closes,
 * closedCallBack under "taskcloseback" reads the serialized TaskInfo result and shows an error, a
 * busy tip, the calculation log, or refreshes the list. The "runset" operation opens a settings
 * form seeded with the row's stored setval. A result returned under "mds_weekrolltime" is saved
 * back to setval, then either runs the task at once or creates a plan and job, stores their ids on
 * the row, disables the previous ones and enables the new plan.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.probability.task.HisUseTask;
import kd.mmc.mds.common.schedule.TaskTrigger;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;
import kd.mmc.mds.formplugin.basedata.weekroll.WeekrollOp;

/**
 * <p>
 * 历史用量运算设置
 * </p>
 */
public class HisUseSetTaskPlugin extends AbstractFormPlugin {
	/**
	 * Task class name given to MDSCreatePlanTask for scheduled runs; it is the same class doExec
	 * triggers directly.
	 */
	private static final String QUERY_TASK = HisUseTask.class.getName();

	/** The constant logger. */
	private static final Log logger = LogFactory.getLog(HisUseSetTaskPlugin.class);

	/**
	 * 操作执行后处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operatekey = e.getOperateKey();
		// The ids are only the rows where the operation succeeded. More than one id shows an error
		// and runs nothing; an empty list makes the loop do nothing.
		if ("run".equals(operatekey)) {
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
			if (ids.size() > 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("一次只能选择一行数据进行设置。", "DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			for (Object objid : ids) {
				doExec(objid);
			}
		} else if ("runset".equals(operatekey)) {// 设置
			List<Object> ids = e.getOperationResult().getSuccessPkIds();
			if (ids.size() > 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("一次只能选择一行数据进行设置。", "DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			for (Object objid : ids) {
				// The row's saved setval string becomes the starting content of the settings form,
				// so earlier choices reappear.
				DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_hisuseset");
				WeekrollOp.showSetFrom(getView(), this.getClass().getName(), thisBill.getString("setval"));
			}

		}
	}

	/**
	 * 执行
	 */
	private void doExec(Object objid) {
		TaskTrigger trigger = new TaskTrigger(HisUseTask.class, this.getView(),
				ResManager.loadKDString("历史用量运算", "HisUseSetListPlugin_3", "mmc-mds-formplugin"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		trigger.setCloseCallBack(closeCallBack);
		// The keys setid and curorg.id match scheduleParams, so direct and scheduled runs get the
		// same inputs.
		Map<String, Object> params = new HashMap<>(16);
		params.put("setid", objid);
		params.put("curorg.id", RequestContext.get().getOrgId());
		trigger.run(params);
	}

	/**
	 * 任务结束或设置页面关闭后的回调处理
	 * 
	 * @param e 表单插件事件传递参数类
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		// Two callbacks share this method: "taskcloseback" from doExec's task, and
		// "mds_weekrolltime" from the settings form.
		if (StringUtils.equals(e.getActionId(), "taskcloseback")) {
			Object returnData = e.getReturnData();
			if (returnData instanceof Map) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result.containsKey("taskinfo")) {
					String taskInfoStr = (String) result.get("taskinfo");
					if (StringUtils.isNotBlank(taskInfoStr)) {
						TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						// Only a finished task is handled. Keys are checked in the order failed,
						// busy, logId, so a result holding both failed and logId only shows the
						// error.
						if (taskInfo.isTaskEnd()) {
							// 结束
							String data = taskInfo.getData();
							if (StringUtils.isNotEmpty(data)) {
								Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
								if (dataMap.containsKey("failed")) {
									// 失败错误信息处理
									this.getView().showErrorNotification(String.valueOf(dataMap.get("failed")));
								} else if (dataMap.containsKey("busy")) {
									// 任务重复运行，提示
									this.getView().showTipNotification(String.valueOf(dataMap.get("busy")));
								} else if (dataMap.containsKey("logId")) {
									Object logId = dataMap.get("logId");
									// A logId key with a null value does nothing, not even a
									// refresh.
									if (logId != null) {
										// 打开日志
										BaseShowParameter baseShowParameter = new BaseShowParameter();
										baseShowParameter.setFormId("mds_hisusecalclog");
										baseShowParameter.setPkId(logId);
										baseShowParameter.setCustomParam("view", Boolean.TRUE);
										baseShowParameter.setStatus(OperationStatus.VIEW);
										baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
										// 打开实体单据
										this.getView().showForm(baseShowParameter);
									}

								} else {
									// Reached only when the finished task's data has none of the
									// known keys.
									this.getView().invokeOperation("refresh");
								}
							}
						}
					}
				}
			}
		} else if ("mds_weekrolltime".equals(e.getActionId()) && e.getReturnData() != null) {
			String resval = e.getReturnData().toString();
			// parseObject is the static fastjson parser reached through JSONArray, and it yields a
			// JSON object here.
			JSONObject resjson = JSONArray.parseObject(resval);

			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection srows = list.getSelectedRows();
			// The settings are written to the first selected list row, whose primary key is cast
			// to Long; with no selection the returned settings are dropped.
			if (srows == null || srows.isEmpty()) {
				return;
			}
			Long billid = (Long) srows.get(0).getPrimaryKeyValue();
			// 保存参数配置
			DynamicObject hisUseSet;
			// A failed load or save is only logged, and the code below still runs with resjson
			// even though setval was not stored.
			try {
				hisUseSet = BusinessDataServiceHelper.loadSingle(billid, "mds_hisuseset");
				hisUseSet.set("setval", resval);
				SaveServiceHelper.save(new DynamicObject[] { hisUseSet });
			} catch (Exception e1) {
				logger.warn(e1);
			}

			// When isExec is false, the settings are only saved and nothing is run or scheduled.
			if (!resjson.getBoolean("isExec")) {
				return;
			}
			// runningtype "0" runs once right away; any other value takes the scheduled branch.
			if ("0".equals(resjson.getString("runningtype"))) {
				this.doExec(billid);
			} else {
				StringBuilder planName = new StringBuilder();

				// 周期,生成发布计划
				String planno = "hisusequeryplan-" + SetOffCommonUtil.getDateString();
				String planname = ResManager.loadKDString("历史用量运算计划", "HisUseSetListPlugin_0", "mmc-mds-formplugin");
				String jobno = "hisusequeryqueryjob-" + SetOffCommonUtil.getDateString();
				String jobname = ResManager.loadKDString("历史用量运算任务", "HisUseSetListPlugin_1", "mmc-mds-formplugin");

				// For example "历史用量运算计划-" plus the user number; if the user record is missing, the
				// name ends with "-".
				planName.append(planname);
				planName.append("-");
				planName.append(this.getUserNO());
				Map<String, Object> scheduleParams = new HashMap<String, Object>(10);
				scheduleParams.put("setid", billid);
				scheduleParams.put("curorg.id", RequestContext.get().getOrgId());

				MDSCreatePlanTask plantask = new MDSCreatePlanTask(QUERY_TASK, jobno, jobname, planno,
						planName.toString(), resjson, scheduleParams);
				// CreatePlan must run before getPlanid and getJobid are read, because updatePlan
				// and enableSchedule both use those ids.
				plantask.CreatePlan();

				// 保存计划和任务ID
				this.updatePlan(billid, plantask.getPlanid(), plantask.getJobid());

				// 启用计划
				ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
				// The new plan is enabled only after updatePlan has stored its id and disabled the
				// old plan and job.
				scheduleManager.enableSchedule(plantask.getPlanid());

				this.getView().showMessage(ResManager.loadKDString("历史用量运算任务分发成功。", "HisUseSetListPlugin_2", "mmc-mds-formplugin"));
			}
		}
	}

	/**
	 * 获取当前用户编码
	 *
	 * @return 当前用户编码
	 */
	private String getUserNO() {
		long userId = RequestContext.get().getCurrUserId();
		// Loads the current user as bos_user and returns its number, or an empty string when no
		// record is found.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		if (user != null) {
			return user.getString("number");
		} else {
			return "";
		}
	}

	/**
	 * 更新作业ID和计划ID，并禁用原计划和原作业
	 *
	 */
	private void updatePlan(Long billid, String scheduleId, String jobId) {
		DynamicObject hisUseSet = BusinessDataServiceHelper.loadSingle(billid, "mds_hisuseset");
		// The old plan and job ids are read before being overwritten, since they are needed below
		// to disable the old schedule.
		String oldpid = hisUseSet.getString("planid");
		String oldjobid = hisUseSet.getString("jobid");
		hisUseSet.set("planid", scheduleId);
		hisUseSet.set("jobid", jobId);
		SaveServiceHelper.save(new DynamicObject[] { hisUseSet });
		// 禁用原计划
		QFilter qF = new QFilter("id", "=", oldpid);
		DynamicObject schedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "enable,id",
				new QFilter[] { qF });
		if (schedule != null) {
			OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[] { schedule.getPkValue() },
					getOperateOption());
		}
		// 禁用原作业
		qF = new QFilter("id", "=", oldjobid);
		// Same as the plan: the old sch_job is disabled only if a record with the stored job id
		// exists.
		DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "enable,id", new QFilter[] { qF });
		if (job != null) {
			OperationServiceHelper.executeOperate("disable", "sch_job", new Object[] { job.getPkValue() },
					getOperateOption());
		}
	}

	/**
	 * 获取操作选项。
	 *
	 * @return 操作选项
	 */
	private OperateOption getOperateOption() {

		// Option variables for the disable operations, set as strings: ignore warnings,
		// interaction and validation, strict validation, right flag true, and WF false.
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(true));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("ishasright", "true");
		saveOption.setVariableValue("WF", "false");

		return saveOption;
	}

}
