/*
 * List plugin for demand-plan calculation records (entity "mds_rplancal") that turns toolbar
 * clicks and list operations into calculation-log viewing, calculation settings, stopping and
 * cancelling of scheduled jobs, and scheduling of a new run. Settings are edited in a form opened
 * by set(), and closedCallBack saves what that form returns and can start a run. A run creates a
 * scheduler job and plan, then writes their ids and new statuses back onto the bill. Per-record
 * work is guarded by CalcuColumns locks keyed by entity, operation key and primary key, and every
 * early return in disableSingleJob and runSgl releases the lock it took.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 计算列表
 */
public class PurCalcsDemandPlanListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item keys matched in itemClick; TBLSTOP also serves as the lock operation key when
     * stopping a calculation.
     */
    private static final String TBLSTOP = "tblstop";
    private static final String TBLCALC = "tblcal";
    private static final String TBLERRLOG = "tbllog";
    private static final String TBLSET = "tblcalset";
    private static final String TBLDEL = "tbldelete";
    private static final String TOOLBAR = "toolbarap"; // 工具栏标识

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is not called for buttons on the list toolbar.
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        CalcuColumns.updateLost("mds_rplancal");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only the "calculating" operation is handled, and only when it reports at least one
        // successful primary key.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operate = formOperate.getOperateKey();
        //需求计划运算
        if ("calculating".equalsIgnoreCase(operate)) {
            List<Object> listPkId = args.getOperationResult().getSuccessPkIds();
            if (listPkId != null && listPkId.size() > 0) {
                // The selection is read from the list control after the operation, not from the
                // operation result, so the form receives the rows the user selected.
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // More than one selected row only shows a tip and opens nothing; otherwise the
                // selection is passed to openForm.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行运算。", "PurCalcsDemandPlanListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                }else {
                    openForm(selectedRows);
                }
            }
        }
    }

    // 打开需求计划运算对应界面
    private void openForm(ListSelectedRowCollection selectedRows) {
        BillShowParameter bsp = new BillShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        // The whole selected-row collection travels to the new form as the custom parameter
        // "params".
        params.put("params", selectedRows);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        bsp.setCustomParams(params);
        bsp.setFormId("mds_planexec");
        // The app id is copied from the list's own show parameter so the execution form opens
        // under the same application.
        bsp.setAppId(listShowParameter.getAppId());
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCaption(ResManager.loadKDString("需求计划运算", "PurCalcsDemandPlanListPlugin_1", "mmc-mds-formplugin", new Object[0]));
        this.getView().showForm(bsp);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        // Both DAOs are fetched on every click, whatever the key, and passed to the stop and
        // cancel handlers.
        ScheduleDao scheduleDao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        switch (e.getItemKey()) {
            case TBLERRLOG://运算失败日志
                errlog();
                break;
            case TBLCALC://立即运算
                break;
            case TBLSTOP://终止运算
                this.termination(scheduleDao, tdao);
                break;
            case TBLSET://运算设置
                this.set();
                break;
            case TBLDEL://取消操作，清除任务与调度计划
                this.deleteJobAndSchedule(scheduleDao, tdao);
                break;
        }
        // The base handler runs after the switch for every key, including keys not matched here.
        super.itemClick(e);
    }

    /**
     * 运算失败日志
     */
    private void errlog() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRow = list.getSelectedRows();
        // With nothing selected the method returns silently, with no notification.
        if (selectedRow == null || selectedRow.isEmpty()) {
            return;
        }

        if (selectedRow.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多条任务日志。", "PurCalcsDemandPlanListPlugin_2", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow row = selectedRow.get(0);
        // The full bill is loaded by primary key because the log text and status fields are read
        // from the stored record.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), list.getEntityType());
        String tipmsg = bill.getString("runninglog_tag");
        String calstatus = bill.getString("calstatus");

        // Only calstatus "D" is treated as having an error log; any other status shows "no error
        // information".
        if (!StringUtils.equals(calstatus, "D")) {
            this.getView().showTipNotification(ResManager.loadKDString("无错误信息。", "PurCalcsDemandPlanListPlugin_3", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        // Logs longer than 50 characters go through the three-argument showMessage with an empty
        // title; for example a 120-character log takes this branch, while a 30-character one, or a
        // null log, uses the single-argument form.
        if (tipmsg != null && tipmsg.length() > 50) {
            this.getView().showMessage("", tipmsg, MessageTypes.Default);
        } else {
            this.getView().showMessage(tipmsg);
        }
    }

    /**
     * 运算设置
     */
    private void set() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection srows = list.getSelectedRows();
        if (srows != null && !srows.isEmpty()) {
            if (srows.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。", "PurCalcsDemandPlanListPlugin_5", "mmc-mds-formplugin", new Object[0]));
                return;
            }

            Object pk = srows.get(0).getPrimaryKeyValue();
            // The record is loaded by its primary key so its current settings can be handed to the
            // settings form.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pk, "mds_rplancal");

            // The lock uses operation key "calculatesetting" and is released in closedCallBack,
            // not here; the form is opened either way, with flag "1" when the lock was obtained
            // and "0" when it was not.
            boolean runlock = CalcuColumns.createLock("mds_rplancal", "calculatesetting", pk.toString());
            if (runlock) {
                CalcuColumns.showForm(this, this.getView(), CalcuColumns.getSetParams(scheme, "1"));
                return;
            }
            CalcuColumns.showForm(this, this.getView(), CalcuColumns.getSetParams(scheme, "0"));

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PurCalcsDemandPlanListPlugin_4", "mmc-mds-formplugin", new Object[0]));
        }
    }

    /**
     * 终止
     */
    private void termination(ScheduleDao scheduleDao, TaskDao tdao) {
        // Selected records are loaded through CalcuColumns and all handled in one call.
        DynamicObject[] bills = CalcuColumns.selectedData(this.getView());
        this.disableJobAndPlan(bills, scheduleDao, tdao);
    }

    /**
     * 终止运算
     */
    private void disableJobAndPlan(DynamicObject[] bills, ScheduleDao scheduleDao, TaskDao tdao) {
        if (CalcuColumns.isEmpty(bills)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PurCalcsDemandPlanListPlugin_4", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        List<Map<String, String>> operations = new ArrayList<>(10);
        // Each bill is processed on its own, so one failure does not stop the rest; only non-null
        // results, which are failures, are collected. For example, with three bills where one is
        // locked elsewhere, operations holds one map.
        for (DynamicObject o : bills) {
            Map<String, String> tip = this.disableSingleJob(o, scheduleDao, tdao);
            if (tip != null) {
                operations.add(tip);
            }
        }
        // The tip receives both the failures and the full selection.
        CalcuColumns.showStopTip(this.getView(), operations, bills);
    }

    /**
     * 执行单条终止
     */
    private Map<String, String> disableSingleJob(DynamicObject bill, ScheduleDao sdao, TaskDao tdao) {
        String billstatus = bill.getString("billstatus");
        String calcstatus = bill.getString("calstatus");
        String planId = bill.getString("planid");
        String billno = bill.getString("billno");
        Map<String, String> tip = new HashMap<>(1);
        boolean createLock = CalcuColumns.createLock("mds_rplancal", TBLSTOP, bill.getPkValue().toString());
        // No lock was taken on this path, so nothing is released before returning.
        if (!createLock) {
            tip.put(billno, ResManager.loadKDString("其他用户正在编辑此单据。", "PurCalcsDemandPlanListPlugin_6", "mmc-mds-formplugin", new Object[0]));
            return tip;
        }

        // Checks run in order: the lock, then bill status PLAN, then calculation status neither
        // STOP nor ERROR; each failed check releases the lock before returning.
        if (!CalcuColumns.Billstatus.PLAN.getCode().equals(billstatus)) {
            tip.put(billno, ResManager.loadKDString("非计划状态不能进行终止操作。", "PurCalcsDemandPlanListPlugin_7", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_rplancal", TBLSTOP, bill.getPkValue().toString());
            return tip;
        }

        if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus)) {
            tip.put(billno, ResManager.loadKDString("计算状态为终止时不能进行终止操作。", "PurCalcsDemandPlanListPlugin_8", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_rplancal", TBLSTOP, bill.getPkValue().toString());
            return tip;
        }

        if (CalcuColumns.CalcStatus.ERROR.getCode().equals(calcstatus)) {
            tip.put(billno, ResManager.loadKDString("计算状态为错误时不能进行终止操作。", "PurCalcsDemandPlanListPlugin_9", "mmc-mds-formplugin", new Object[0]));
            CalcuColumns.releaseLock("mds_rplancal", TBLSTOP, bill.getPkValue().toString());
            return tip;
        }

        // Tasks are deleted before the schedule is disabled; the schedule itself is kept, unlike
        // cancel, and only in this branch is the status set to STOP and saved.
        if (sdao.existed(planId)) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            bill.set("calstatus", CalcuColumns.CalcStatus.STOP.getCode());
            SaveServiceHelper.update(bill);
        }

        // When the plan no longer exists the status is left unchanged, but the call still counts
        // as a success.
        CalcuColumns.releaseLock("mds_rplancal", TBLSTOP, bill.getPkValue().toString());
        return null;
    }

    /**
     * 取消
     */
    private void deleteJobAndSchedule(ScheduleDao scheduleDao, TaskDao tdao) {
        // Unlike stop, cancel takes no lock, checks no status, shows no message on an empty
        // selection and does not update the bill; it deletes the schedule outright.
        DynamicObject[] selectedJobs = CalcuColumns.selectedData(this.getView());
        if (CalcuColumns.isEmpty(selectedJobs)) {
            return;
        }
        for (DynamicObject o : selectedJobs) {
            String planID = o.getString("planid");
            if (scheduleDao.existed(planID)) {
                tdao.deleteTaskByScheduleId(planID);
                scheduleDao.delete(planID);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        // A null or empty result means the settings form closed without submitting, so only the
        // settings lock is released.
        Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
        BillList list = this.getView().getControl("billlistap");

        if (csettings == null || csettings.isEmpty()) {
            // The lock key is taken from the list's first selected row at callback time, which
            // matches the record set() locked only while the selection is unchanged.
            CalcuColumns.releaseLock("mds_rplancal", "calculatesetting", list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
            return;
        }

        // "op" 0 saves the settings only; 1 saves and then runs with null settings, which makes
        // runSgl skip a second save; other values just release the lock.
        Integer action = (Integer) csettings.get("op");
        switch (action) {
            case 0:
                this.save(csettings);
                break;
            case 1:
                this.save(csettings);
                this.run(null);
                break;
        }
        CalcuColumns.releaseLock("mds_rplancal", "calculatesetting", list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
    }

    /**
     * 保存设置
     */
    private void save(Map<String, Object> csetting) {
        DynamicObject[] selectedData = CalcuColumns.selectedData(this.getView());
        // The same returned settings are written to every selected record, and each record is
        // saved in its own call.
        for (DynamicObject o : selectedData) {
            o.set("runningtype", csetting.get("runningtype"));
            o.set("predtime", csetting.get("predtime"));
            o.set("losedate", csetting.get("losedate"));
            o.set("repeattype", csetting.get("repeattype"));
            o.set("repeat", csetting.get("repeat"));
            // Exactly one of the weekly or monthly day expressions is kept, and the other is
            // cleared to an empty string so the record never holds both patterns.
            if (CalcuColumns.isWeek(csetting)) {
                o.set("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
                o.set("daysofmon", "");
            } else {
                o.set("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
                o.set("daysofweek", "");
            }
            SaveServiceHelper.save(new DynamicObject[]{o});
        }
    }

    /**
     * 运行。任务自动启用。
     */
    private void run(Map<String, Object> csettings) {
        DynamicObject[] selData = CalcuColumns.selectedData(this.getView());
        if (CalcuColumns.isEmpty(selData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PurCalcsDemandPlanListPlugin_4", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        boolean saved = false;
        // A null settings map means the settings were already saved, so runSgl must not save
        // again.
        if (csettings == null) {
            saved = true;
        }

        Map<String, String> errors = new HashMap<>();
        for (DynamicObject t : selData) {
            String msg = this.runSgl(saved, t, csettings);
            // An empty string from runSgl means success; any other text is stored under the bill
            // number.
            if (!"".equals(msg)) {
                errors.put(t.getString("billno"), msg);
            }

        }
        // The total selected count is passed along with the errors.
        CalcuColumns.showCalcErr(this.getView(), errors, selData.length);
    }

    /**
     * 运行单条运算，涉及单据加锁。
     * 成功返回空串，否则返回错误信息。
     */
    private String runSgl(boolean saved, DynamicObject task, Map<String, Object> csettings) {
        // Steps run in this order: lock, save-status check, optional save, running-type check,
        // expiry check, removal of any old plan, job creation, plan creation with one retry,
        // enabling, then persisting; every failure after the lock releases it first.
        boolean createLock = CalcuColumns.createLock("mds_rplancal", "calculating", task.getPkValue().toString());
        if (!createLock) {
            return ResManager.loadKDString("其他用户正在编辑此单据。", "PurCalcsDemandPlanListPlugin_6", "mmc-mds-formplugin", new Object[0]);
        }

        if (!CalcuColumns.isSaveStatus(task)) {
            CalcuColumns.releaseLock("mds_rplancal", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("非暂存状态的单据不能执行运算操作。", "PurCalcsDemandPlanListPlugin_10", "mmc-mds-formplugin", new Object[0]);
        }

        if (!saved) {
            this.save(csettings);
        }
        String runningType = task.getString("runningtype");
        // A blank running type means no settings were ever saved, so the run is refused.
        if (runningType == null || "".equals(runningType)) {
            CalcuColumns.releaseLock("mds_rplancal", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。", "PurCalcsDemandPlanListPlugin_11", "mmc-mds-formplugin", new Object[0]);
        }

        Date losedate = task.getDate("losedate");
        // The reference time is now minus one day, and DateUtil.comp compares it with the loss
        // date; when the comparison holds the task is reported as expired. A null loss date skips
        // this check.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        if (losedate != null && DateUtil.comp(c.getTime(), losedate)) {
            CalcuColumns.releaseLock("mds_rplancal", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "PurCalcsDemandPlanListPlugin_12", "mmc-mds-formplugin", new Object[0]);
        }

        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        String planId = task.getString("planid");
        // An existing plan is cleared by deleting its tasks, disabling its schedule and deleting
        // the plan, so a re-run does not leave the previous schedule active.
        if (!planId.isEmpty()) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            jdp.deletePlan(planId);
        }

        // The job is built for the XQJH_CAL calculation type, created and enabled, and its id is
        // set on the bill before the plan is built from that job id.
        JobInfo jobInfo = CalcuColumns.initJobInfo(task, CalcuColumns.Caltype.XQJH_CAL.ordinal());
        String jobId = jdp.createJob(jobInfo);
        scheduleManager.enableJob(jobId);
        task.set("jobid", jobId);

        PlanInfo planInfo = CalcuColumns.initPlanInfo(jobId, task);
        planId = jdp.createPlan(planInfo);
        // Creation is confirmed by asking the schedule DAO whether the returned plan id exists.
        boolean isSuccess = sdao.existed(planId);
        // 计划未创建成功时重试一次，仍失败则提示
        if (!isSuccess) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
        }
        if (!isSuccess) {
            CalcuColumns.releaseLock("mds_rplancal", "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。", "PurCalcsDemandPlanListPlugin_13", "mmc-mds-formplugin", new Object[0]);
        }

        // The schedule is enabled only after its existence is confirmed.
        scheduleManager.enableSchedule(planId);

        task.set("planid", planId);
        task.set("billstatus", CalcuColumns.Billstatus.PLAN.getCode());
        // Running type "0" marks the calculation RUNNING; any other value, for example "1", marks
        // it WAIT.
        if (!"0".equals(runningType)) {
            task.set("calstatus", CalcuColumns.CalcStatus.WAIT.getCode());
        } else {
            task.set("calstatus", CalcuColumns.CalcStatus.RUNNING.getCode());
        }

        // One update persists job id, plan id, bill status and calculation status together before
        // the lock is released.
        SaveServiceHelper.update(new DynamicObject[]{task});
        CalcuColumns.releaseLock("mds_rplancal", "calculating", task.getPkValue().toString());
        return "";
    }
}
