/*
 * Drives the mds_planexec list: after platform operations it refreshes the view, opens a settings
 * dialog, or stops scheduled calculations. The settings dialog opens under a "calculatesetting"
 * lock. closedCallBack releases that lock after saving the returned settings and, for op 1,
 * running the selected bills. Running a bill locks it under "calculating", checks it has a running
 * type and has not expired, replaces any earlier scheduler plan with a new job and plan, then
 * dispatches at once or enables the schedule. Stopping locks under "tblstop" and rejects bills not
 * in plan status or already stopped or in error. Otherwise it disables the schedule and marks the
 * bill stopped.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * @description: 需求计划运算
 */
public class PlanExecListPlugin extends AbstractListPlugin {

    /**
     * No itemClick override exists here, so the toolbar operations are handled in afterDoOperation
     * once the platform has run them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Operation keys other than these three are ignored.
        String operatekey = afterDoOperationEventArgs.getOperateKey();
        if ("calculatlistsing".equals(operatekey)) {
            this.getView().updateView();
        } else if ("calculatesetting".equals(operatekey)) {
            setCalculatesetting();
        } else if ("suspend".equals(operatekey)) { // 终止
            // Both DAOs come from the executor's object factory and are shared across every bill
            // being stopped.
            ScheduleDao scheduleDao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
            TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
            termination(scheduleDao, tdao);
        }
    }

    /**
     * @description: 运算设置，打开选中行的运算设置页面。
     */
    private void setCalculatesetting() {
        // 获取列表
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection srows = list.getSelectedRows();
        // An empty selection does nothing and shows no message.
        if (srows != null && !srows.isEmpty()) {
            // 判断数量
            if (srows.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择一行数据进行设置。",
                        "PlanExecListPlugin_0", "mmc-mds-formplugin"));
                return;
            }

            // 加载选中运算规则
            Object pk = srows.get(0).getPrimaryKeyValue();
            DynamicObject obj =
                    BusinessDataServiceHelper.loadSingle(pk, "mds_planexec");

            // The lock is keyed by entity, action and primary key. If it cannot be taken the
            // dialog is not opened; when it is taken, closedCallBack releases it.
            boolean runlock = CalcuColumns.createLock("mds_planexec", "calculatesetting", pk.toString());
            // 打开模态框
            if (runlock) {
                // The dialog's initial values are built by PlanExecCommonUtil from the loaded bill
                // and "1".
                CalcuColumns.showForm(this, this.getView(), PlanExecCommonUtil.getSetParamsByScheme(obj, "1"));
            }
        }
    }

    /**
     * @description: 终止
     */
    private void termination(ScheduleDao scheduleDao, TaskDao tdao) {
        disableJobAndPlan(CalcuColumns.selectedData(this.getView()), scheduleDao, tdao);
    }

    private void disableJobAndPlan(DynamicObject[] bills, ScheduleDao scheduleDao, TaskDao tdao) {
        // 判断空
        if (CalcuColumns.isEmpty(bills)) {
            return;
        }

        // 记录终止失败的
        List<Map<String, String>> operations = new ArrayList<>(10);
        // Each tip maps a bill number to the reason it could not be stopped; bills that stop
        // return null and add nothing.
        for (DynamicObject o : bills) {
            Map<String, String> tip = disableSingleJob(o, scheduleDao, tdao);
            if (tip != null) {
                operations.add(tip);
            }
        }
        // Receives the failure list together with every bill that was processed.
        CalcuColumns.showStopTip(this.getView(), operations, bills);
    }

    /**
     * @description: 终止单个
     */
    private Map<String, String> disableSingleJob(DynamicObject bill, ScheduleDao sdao, TaskDao tdao) {

        // 单据状态
        String billstatus = bill.getString("status");
        // 运算状态
        String calcstatus = bill.getString("enable");
        // 计划id
        String planId = bill.getString("planid");
        // 单据号
        String billno = bill.getString("number");

        Map<String, String> tip;
        // 尝试加锁
        boolean createLock = CalcuColumns.createLock("mds_planexec",
                "tblstop", bill.getPkValue().toString());
        // On lock failure the method returns without releasing, since no lock is held.
        if (!createLock) {
            tip = new HashMap<>(1);
            tip.put(billno, ResManager.loadKDString("其他用户正在编辑此单据。",
                    "PlanExecListPlugin_1", "mmc-mds-formplugin"));
            return tip;
        } else {
            // 非计划状态
            if (!CalcuColumns.Billstatus.PLAN.getCode().equals(billstatus)) {
                // Each rejection below releases the tblstop lock before returning, so no early
                // exit leaves the bill locked.
                tip = new HashMap<>(1);
                tip.put(billno, ResManager.loadKDString("非计划状态不能进行终止操作。",
                        "PlanExecListPlugin_2", "mmc-mds-formplugin"));
                CalcuColumns.releaseLock("mds_planexec",
                        "tblstop", bill.getPkValue().toString());
                return tip;
            }

            // 计算状态为终止则不能进行终止操作
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcstatus)) {
                tip = new HashMap<>(1);
                tip.put(billno, ResManager.loadKDString("计算状态为终止时不能进行终止操作。",
                        "PlanExecListPlugin_3", "mmc-mds-formplugin"));
                CalcuColumns.releaseLock("mds_planexec",
                        "tblstop", bill.getPkValue().toString());
                return tip;
            }

            // 计算状态为错误则不能进行终止操作
            if (CalcuColumns.CalcStatus.ERROR.getCode().equals(calcstatus)) {
                tip = new HashMap<>(1);
                tip.put(billno, ResManager.loadKDString("计算状态为错误时不能进行终止操作。",
                        "PlanExecListPlugin_4", "mmc-mds-formplugin"));
                CalcuColumns.releaseLock("mds_planexec",
                        "tblstop", bill.getPkValue().toString());
                return tip;
            }

            // 执行终止操作：停用调度计划
            if (sdao.existed(planId)) {
                // Pending tasks are deleted before the schedule is disabled. When no schedule
                // exists for planid this step is skipped, yet the bill is still marked stopped.
                tdao.deleteTaskByScheduleId(planId);
                sdao.disableSchedule(planId);
            }
            bill.set("enable", CalcuColumns.CalcStatus.STOP.getCode());
            // update writes the changed enable field; the lock is released only afterwards.
            SaveServiceHelper.update(bill);

            CalcuColumns.releaseLock("mds_planexec",
                    "tblstop", bill.getPkValue().toString());
            // 刷新列表
            BillList list = this.getView().getControl("billlistap");
            // The list is refreshed once per stopped bill so it shows the saved value.
            list.refresh();
            return null;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        // A null or empty map counts as a cancel; otherwise op 0 saves the settings and op 1 saves
        // then runs.
        Map<String, Object> csettings = (Map) closed.getReturnData();
        BillList list = this.getView().getControl("billlistap");
        if (csettings != null && !csettings.isEmpty()) {
            // 判断保存或保存并运算
            Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 0:
                    save(csettings);
                    break;
                case 1:
                    save(csettings);
                    // Passing null tells run the settings were already saved, so runSgl does not
                    // save again.
                    run(null);
                    break;
                default:
                    break;
            }
            // Releases the lock taken in setCalculatesetting. That method allowed only one
            // selected row, so the first selected row carries the locked key.
            CalcuColumns.releaseLock("mds_planexec", "calculatesetting",
                    list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
            this.getView().updateView();
        } else {
            // 取消后解锁
            CalcuColumns.releaseLock("mds_planexec", "calculatesetting",
                    list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
        }
    }

    /**
     * @description: 保存
     */
    private void save(Map<String, Object> csetting) {

        // Copies the dialog values onto every selected bill and saves each bill in its own call.
        DynamicObject[] selectedData = CalcuColumns.selectedData(this.getView());
        for (DynamicObject o : selectedData) {
            o.set("runningtype", csetting.get("runningtype"));
            o.set("predtime", csetting.get("predtime"));
            o.set("losedate", csetting.get("losedate"));
            o.set("repeattype", csetting.get("repeattype"));
            o.set("repeat", csetting.get("repeat"));
            // 需要对days的类型进行判断
            if (CalcuColumns.isWeek(csetting)) {
                o.set("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
                // 清除另一个日期类型
                o.set("daysofmon", "");
            } else {
                o.set("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
                // 清除另一个日期类型
                o.set("daysofweek", "");
            }

            //保存
            SaveServiceHelper.save(new DynamicObject[]{o});
        }

    }

    /**
     * @description: 计算
     */
    private void run(Map<String, Object> csettings) {

        DynamicObject[] selData = CalcuColumns.selectedData(this.getView());

        // With no selection a tip is shown and nothing runs.
        if (CalcuColumns.isEmpty(selData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "PlanExecListPlugin_5", "mmc-mds-formplugin"));
            return;
        }

        // A null settings map means the settings are already saved, so each runSgl skips its own
        // save.
        boolean saved = false;
        if (csettings == null) {
            saved = true;
        }
        Map<String, String> errors = new HashMap<>();
        for (DynamicObject t : selData) {
            // 逐条运算，记录失败信息
            String msg = runSgl(saved, t, csettings);
            // runSgl returns an empty string on success; any other text is recorded against the
            // bill number.
            if (!"".equals(msg)) {
                errors.put(t.getString("number"), msg);
            }
        }

        // The error map and the total count of selected bills go to the summary notification.
        CalcuColumns.showCalcErr(this.getView(), errors, selData.length);
    }

    /**
     * @param saved 是否已经保存
     * @description: 计算单个
     */
    private String runSgl(boolean saved, DynamicObject task, Map<String, Object> csettings) {

        // 加锁
        boolean createLock = CalcuColumns.createLock("mds_planexec", "calculating",
                task.getPkValue().toString());
        // A failed lock returns the same busy message the stop path uses, without running
        // anything.
        if (!createLock) {
            return ResManager.loadKDString("其他用户正在编辑此单据。",
                    "PlanExecListPlugin_1", "mmc-mds-formplugin");
        }
        if (!saved) {
            save(csettings);
        }
        String runningType = task.getString("runningtype");
        // 如果没有保存运算方式，则提示。
        if (runningType == null || "".equals(runningType)) {
            // Every failure exit releases the calculating lock before returning its message.
            CalcuColumns.releaseLock("mds_planexec",
                    "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。",
                    "PlanExecListPlugin_6", "mmc-mds-formplugin");
        }

        // 验证计算有效期
        Date losedate = task.getDate("losedate");
        // 取当前时间的前一天与失效日期比较
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        // When DateUtil.comp returns true for yesterday and losedate, the task counts as expired
        // and is not scheduled. A bill without losedate is never treated as expired here.
        if (losedate != null && DateUtil.comp(c.getTime(), losedate)) {
            // 解锁
            CalcuColumns.releaseLock("mds_planexec",
                    "calculating", task.getPkValue().toString());
            // 提示不能执行.
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。",
                    "PlanExecListPlugin_7", "mmc-mds-formplugin");
        }

        // 执行 create and abolish and update add and enable //
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        String planId = task.getString("planid");
        // An earlier plan is removed first: its tasks are deleted, its schedule disabled and the
        // plan itself deleted, so each run starts from a new job and plan.
        if (!planId.isEmpty()) {
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
            jdp.deletePlan(planId);
        }

        // The job is built from the bill with the ordinal of Caltype.XQJH_CAL and the number
        // field.
        JobInfo jobInfo = PlanExecCommonUtil.initJobInfo(task, CalcuColumns.Caltype.XQJH_CAL.ordinal(), "number");
        // The new job id is stored on the bill only in memory. It and planid are persisted by the
        // update at the end, which failure exits never reach.
        String jobId = jdp.createJob(jobInfo);
        // 填充jobid
        task.set("jobid", jobId);
        PlanInfo planInfo = PlanExecCommonUtil.initPlanInfo(jobId, task);
        planId = jdp.createPlan(planInfo);
        // Success is judged by looking the new plan id up in the schedule DAO.
        boolean isSuccess = sdao.existed(planId);
        // 计划未创建成功时重试一次，仍失败则提示
        if (!isSuccess) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
        }
        if (!isSuccess) {
            CalcuColumns.releaseLock("mds_planexec",
                    "calculating", task.getPkValue().toString());
            return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。",
                    "PlanExecListPlugin_8", "mmc-mds-formplugin");
        }
        task.set("planid", planId);
        // 修改单据状态为计划中
        task.set("status", CalcuColumns.Billstatus.PLAN.getCode());
        // enable becomes running for runningType "0" and waiting for any other value, matching the
        // dispatch choice below.
        if (!"0".equals(runningType)) { // 非立即运算，等待执行
            task.set("enable", CalcuColumns.CalcStatus.WAIT.getCode());
        } else {
            task.set("enable", CalcuColumns.CalcStatus.RUNNING.getCode());
        }

        // 立即运算直接派发任务，否则启用调度计划
        if ("0".equals(runningType)) {
            JobClient.dispatch(jobInfo);
        } else {
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        }
        // The bill is saved only on the success path, after scheduling is done.
        SaveServiceHelper.update(new DynamicObject[]{task});
        // 运算完成，解锁
        CalcuColumns.releaseLock("mds_planexec",
                "calculating", task.getPkValue().toString());
        // The empty string is the success signal that run checks for.
        return "";
    }
}
