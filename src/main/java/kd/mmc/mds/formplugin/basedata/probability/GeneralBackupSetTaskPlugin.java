/*
 * Drives the "mds_generalset" list: it runs the general stocking calculation for one selected
 * setting, either now or on a schedule. After the "run" operation it starts GeneralBackupTask
 * through TaskTrigger and handles the task's result in closedCallBack under "taskcloseback". After
 * "runset" it opens a setting form preloaded with the row's stored "setval". A callback with
 * action id "mds_weekrolltime" saves the returned JSON into "setval". If that JSON has isExec set,
 * the callback then either runs the task at once (runningtype "0") or creates a schedule plan and
 * job. updatePlan records the new ids on the setting and disables the previous plan and job before
 * the new plan is enabled.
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
import kd.mmc.mds.common.probability.task.GeneralBackupTask;
import kd.mmc.mds.common.schedule.TaskTrigger;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;
import kd.mmc.mds.formplugin.basedata.weekroll.WeekrollListPlugin;
import kd.mmc.mds.formplugin.basedata.weekroll.WeekrollOp;

public class GeneralBackupSetTaskPlugin extends AbstractFormPlugin {
    /**
     * This class name is the task that MDSCreatePlanTask schedules, so the scheduled and immediate
     * paths run the same task.
     */
    private static final String QUERY_TASK = GeneralBackupTask.class.getName();
    private static final Log logger = LogFactory.getLog(WeekrollListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operatekey = e.getOperateKey();
        if ("run".equals(operatekey)) {
            // Only keys whose operation succeeded are returned. With zero keys the loop does
            // nothing and no message is shown.
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            // More than one row shows an error and nothing runs.
            if (ids.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。",
                        "DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            for (Object objid : ids) {
                this.doExec(objid);
            }
        }else if ("runset".equals(operatekey)) {
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            if (ids.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。",
                        "DeliveryQuerySetListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            for (Object objid : ids) {
                // Loads the setting so that its stored "setval" string becomes the starting
                // content of the setting form.
                DynamicObject thisBill =   BusinessDataServiceHelper.loadSingle(objid,"mds_generalset");
                WeekrollOp.showSetFrom(this.getView(),this.getClass().getName(),thisBill.getString("setval"));
            }
        }
    }

    private void doExec(Object objid) {
        // The task runs against this view, and its close callback routes the outcome back to
        // closedCallBack under "taskcloseback".
        TaskTrigger trigger = new TaskTrigger(GeneralBackupTask.class, this.getView(), ResManager.loadKDString("通用备货运算", "GeneralBackupSetTaskPlugin_0", "mmc-mds-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        trigger.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        // The key is "setid" and the org comes from the request context. The scheduled path passes
        // the same two keys, so the task gets the same inputs either way.
        params.put("setid", objid);
        params.put("curorg.id", RequestContext.get().getOrgId());
        trigger.run(params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (StringUtils.equals(e.getActionId(), "taskcloseback")) {
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtils.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Only a finished task is processed, and an unfinished one leaves the view
                        // unchanged.
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            if (StringUtils.isNotEmpty(data)) {
                                Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                                // The branches are checked in order failed, busy, logId, refresh.
                                // For example, data holding both "busy" and "logId" shows only the
                                // busy tip.
                                if (dataMap.containsKey("failed")) {
                                    this.getView().showErrorNotification(String.valueOf(dataMap.get("failed")));
                                } else if (dataMap.containsKey("busy")) {
                                    this.getView().showTipNotification(String.valueOf(dataMap.get("busy")));
                                } else if (dataMap.containsKey("logId")) {
                                    Object logId = dataMap.get("logId");
                                    // If "logId" is present but null, nothing happens, not even a
                                    // refresh.
                                    if (logId != null) {
                                        // Opens the run's log record read-only in a new main tab.
                                        BaseShowParameter baseShowParameter = new BaseShowParameter();
                                        baseShowParameter.setFormId("mds_generallog");
                                        baseShowParameter.setPkId(logId);
                                        baseShowParameter.setCustomParam("view", Boolean.TRUE);
                                        baseShowParameter.setStatus(OperationStatus.VIEW);
                                        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                        this.getView().showForm(baseShowParameter);
                                    }
                                } else {
                                    this.getView().invokeOperation("refresh");
                                }
                            }
                        }
                    }
                }
            }
        } else if ("mds_weekrolltime".equals(e.getActionId())) {
            // A null return means the setting form closed without data, so nothing is saved.
            if (e.getReturnData() == null) {
                return;
            }
            String resval = e.getReturnData().toString();
            // The JSON is parsed before the save, so a malformed return fails before "setval" is
            // changed.
            JSONObject resjson = JSONArray.parseObject(resval);
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection srows = list.getSelectedRows();
            if (srows == null || srows.isEmpty()) {
                return;
            }
            // The record used is the first selected row of the list, and its key is cast to Long,
            // the type doExec and updatePlan receive here.
            Long billid = (Long) srows.get(0).getPrimaryKeyValue();
            try {
                DynamicObject generalSet = BusinessDataServiceHelper.loadSingle(billid, "mds_generalset");
                generalSet.set("setval", resval);
                SaveServiceHelper.save(new DynamicObject[]{generalSet});
            } catch (Exception ex) {
                logger.warn(ex);
                getView().showErrorNotification(String.format(ResManager.loadKDString("运算设置保存失败：%s",
                        "GeneralBackupSetTaskPlugin_4", "mmc-mds-formplugin"), ex.getMessage()));
                return;
            }
            // The setting stays saved even when isExec is false, and execution stops there.
            if (!resjson.getBoolean("isExec")) {
                return;
            }
            // Only "0" runs at once. Any other runningtype, including a missing one, goes to the
            // scheduled path.
            if ("0".equals(resjson.getString("runningtype"))) {
                doExec(billid);
            } else {
                StringBuilder planName = new StringBuilder();
                // Plan and job numbers get a date string as a suffix, and the plan name becomes
                // "<localized name>-<user number>", ending in "-" when no user record is found.
                String planno = "GeneralBackupplan-"+SetOffCommonUtil.getDateString();
                String planname =ResManager.loadKDString("通用备货运算计划","GeneralBackupSetTaskPlugin_1","mmc-mds-formplugin",new Object[0]);
                String jobno = "GeneralBackupjob-"+SetOffCommonUtil.getDateString();
                String jobname = ResManager.loadKDString("通用备货运算任务","GeneralBackupSetTaskPlugin_2","mmc-mds-formplugin",new Object[0]);
                planName.append(planname);
                planName.append("-");
                planName.append(getUserNO());
                Map<String, Object> scheduleParams = new HashMap(10);
                scheduleParams.put("setid", billid);
                scheduleParams.put("curorg.id", RequestContext.get().getOrgId());
                // The whole returned JSON goes to MDSCreatePlanTask together with the same setid
                // and org parameters that doExec uses.
                MDSCreatePlanTask plantask = new MDSCreatePlanTask(QUERY_TASK, jobno, jobname, planno, planName.toString(), resjson, scheduleParams);
                plantask.CreatePlan();
                // The new ids are stored and the old plan and job are disabled before the new plan
                // is enabled.
                updatePlan(billid,plantask.getPlanid(), plantask.getJobid());
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableSchedule(plantask.getPlanid());
                this.getView().showMessage(ResManager.loadKDString("通用备货运算任务分发成功。","GeneralBackupSetTaskPlugin_3","mmc-mds-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns the current user's number, or an empty string when no "bos_user" record exists for
     * the id.
     */
    private String getUserNO() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            return user.getString("number");
        } else {
            return "";
        }
    }

    /**
     * 更新定时计划表
     */
    private void updatePlan(Long billid,String scheduleId , String jobId) {
        // The old ids are read before they are overwritten, so they can still be disabled after
        // the save.
        DynamicObject generalSet =  BusinessDataServiceHelper.loadSingle(billid,"mds_generalset");
        String oldpid = generalSet.getString("planid");
        String oldjobid = generalSet.getString("jobid");
        generalSet.set("planid",scheduleId);
        generalSet.set("jobid",jobId);
        SaveServiceHelper.save(new DynamicObject[]{generalSet});
        //停用旧的调度计划与作业
        QFilter qF = new QFilter("id", "=", oldpid);
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "enable,id", new QFilter[]{qF});
        // When no schedule matches the old id, nothing is disabled, and the same holds for the job
        // below.
        if (schedule != null){
            OperationServiceHelper.executeOperate("disable", "sch_schedule",new Object[]{schedule.getPkValue()},this.getOperateOption());
        }
        qF = new QFilter("id", "=", oldjobid);
        DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "enable,id", new QFilter[]{qF});
        if (job !=null){
            OperationServiceHelper.executeOperate("disable", "sch_job",new Object[]{job.getPkValue()},this.getOperateOption());
        }
    }

    /**
     * Builds the options for the "disable" operations: warnings, interaction and validation are
     * ignored, rights are marked as granted, and workflow is turned off.
     */
    private OperateOption getOperateOption() {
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
