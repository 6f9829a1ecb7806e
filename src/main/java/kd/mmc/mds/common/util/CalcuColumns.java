/*
 * Shared helpers for the demand-plan calculation scheme and execution-record forms. They open the
 * calculation settings dialog, turn the settings saved on a bill into a scheduler job and plan,
 * and report results to the user. exec is the entry point after a save: for op "rn" it locks the
 * bill and calls schedule. schedule validates status, settings and expiry, drops any earlier plan,
 * creates and enables the job and then the plan, and writes jobid, planid and both statuses back
 * to the bill. After the lock is released, showCalcErr summarizes the outcome. updateLost
 * separately closes planned bills whose expiry day has passed.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 需求计划运算方案（mds_rplancal）与运算记录（mds_planexec）的公共方法
 */
public class CalcuColumns {
    /** 需求计划运算任务 */
    static final String CALC_TASK = "kd.mmc.mds.common.plancalc.BaseCalcRunningTask";
    /** 运算设置界面 */
    private static final String SETTING_FORM = "mds_rplancalset";

    /**
     * 单据状态：暂存、已计划、已关闭
     */
    public enum Billstatus {
        /**
         * Codes stored in the billstatus field; schedule moves a bill from SAVE to PLAN and
         * updateLost moves it from PLAN to CLOSE.
         */
        SAVE("A"), PLAN("C"), CLOSE("D");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算状态：等待、运行中、完成、失败、终止
     */
    public enum CalcStatus {
        /**
         * schedule sets RUNNING when runningtype is "0" (immediate) and WAIT otherwise.
         */
        WAIT("A"), RUNNING("B"), FINISH("C"), ERROR("D"), STOP("E");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算类型
     */
    public enum Caltype {
        XQJH_CAL
    }

    /**
     * 对(实体, 操作, 主键)加互斥锁，被其他用户占用时返回false
     */
    public static boolean createLock(String entity, String opKey, String pk) {
        // MutexHelper.require takes the key as entity, pk, opKey, so the parameters are reordered
        // here; releaseLock must receive the same three values to free this lock.
        return MutexHelper.require(entity, pk, opKey, true, new StringBuilder());
    }

    public static void releaseLock(String entity, String opKey, String pk) {
        // Same reordering as createLock; a release with a different opKey or pk leaves the
        // original lock in place.
        MutexHelper.release(entity, pk, opKey);
    }

    public static boolean isEmpty(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    /**
     * 重复类型为按周
     */
    public static boolean isWeek(Map<String, Object> settings) {
        // String.valueOf turns a missing value into "null", so absent settings count as not
        // weekly; initPlanInfo uses the same "0" test to choose daysofweek over daysofmon.
        return "0".equals(String.valueOf(settings.get("repeattype")));
    }

    /**
     * 以逗号连接设置中的日期列表，如"7,1,3"
     */
    @SuppressWarnings("unchecked")
    public static String createExp(String key, Map<String, Object> settings) {
        Object days = settings.get(key);
        // Anything that is not a List (absent, null, a plain string) gives ""; the cast assumes
        // String elements, e.g. ["7","1","3"] gives "7,1,3".
        return days instanceof List ? String.join(",", (List<String>) days) : "";
    }

    /**
     * 按天比较两个日期
     */
    public static int compare(Date a, Date b) {
        // Both sides are cut to midnight, so 09:00 and 18:00 on the same day compare as 0.
        return DateUtil.getZeroTime(a).compareTo(DateUtil.getZeroTime(b));
    }

    public static boolean isSaveStatus(DynamicObject bill) {
        return Billstatus.SAVE.getCode().equals(bill.getString("billstatus"));
    }

    /**
     * 终止结果汇总：成功数、失败数及失败原因（每项为{单据编号:原因}）
     */
    public static void showStopTip(IFormView view, List<Map<String, String>> failures, DynamicObject[] all) {
        StringBuilder reasons = new StringBuilder();
        for (Map<String, String> failure : failures) {
            // A failure map may hold several entries; each becomes its own "number：reason" line.
            failure.forEach((number, reason) -> reasons.append(number).append("：").append(reason).append("\n"));
        }
        // Success count is all.length minus the number of failure maps, e.g. 5 selected with 2
        // maps gives 3 succeeded and 2 failed.
        String summary = String.format(ResManager.loadKDString("终止成功%1$s条，失败%2$s条。", "CalcuColumns_0", "mmc-mds-common"),
                all.length - failures.size(), failures.size());
        if (failures.isEmpty()) {
            view.showSuccessNotification(summary);
        } else {
            view.showMessage(summary, reasons.toString(), null);
        }
    }

    /**
     * 运算结果：errors为{单据编号:错误}，为空时提示成功
     */
    public static void showCalcErr(IFormView view, Map<String, String> errors, int total) {
        if (errors.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("已提交后台运行，通过刷新按钮刷新状态。", "CalcuColumns_1", "mmc-mds-common"));
            return;
        }
        StringBuilder detail = new StringBuilder();
        errors.forEach((number, error) -> detail.append(number).append("：").append(error).append("\n"));
        // Same counting as showStopTip, e.g. total 1 with one error reports 0 succeeded and 1
        // failed.
        view.showMessage(String.format(ResManager.loadKDString("运算提交成功%1$s条，失败%2$s条。", "CalcuColumns_2", "mmc-mds-common"),
                total - errors.size(), errors.size()), detail.toString(), null);
    }

    /**
     * 运算设置界面参数：单据状态取statusField，其余为单据上保存的运算设置（预测运算、需求计划运算方案与运算记录共用）
     */
    static Map<String, Object> getSetParams(DynamicObject bill, String statusField, String hidden) {
        Map<String, Object> params = new HashMap<>();
        params.put("billstatus", bill.getString(statusField));
        params.put("runningtype", bill.getString("runningtype"));
        params.put("repeat", bill.getBoolean("repeat"));
        // -1 marks "no preset time", the same value initPlanInfo passes to buildCron for immediate
        // runs.
        params.put("predtime", bill.get("predtime") == null ? -1 : bill.getInt("predtime"));
        params.put("losedate", bill.getDate("losedate"));
        params.put("repeattype", bill.getString("repeattype"));
        params.put("daysofweek", bill.getString("daysofweek"));
        params.put("daysofmon", bill.getString("daysofmon"));
        params.put("hidden", hidden);
        return params;
    }

    /**
     * 运算的调度作业：沿用单据上的作业id，没有时新取一个
     */
    static JobInfo initJobInfo(DynamicObject bill, String numberField, String taskClassName, Map<String, Object> params) {
        String number = bill.getString(numberField);
        // The bill number serves as both the job number and its name.
        JobInfo job = MDSCreatePlanTask.jobInfo(taskClassName, number, number, params);
        String jobId = bill.getString("jobid");
        // Reusing the stored jobid keeps the job id stable across re-scheduling; a new id comes
        // from the "sch_job" id sequence only when none is stored.
        job.setId(jobId == null || jobId.isEmpty() ? String.valueOf(ORM.create().genLongId("sch_job")) : jobId);
        return job;
    }

    /**
     * 按单据上保存的运算设置生成调度计划；立即执行（runningtype为"0"）的计划在当前时刻
     */
    public static PlanInfo initPlanInfo(String jobId, DynamicObject bill) {
        String repeattype = bill.getString("repeattype");
        String days = bill.getString("0".equals(repeattype) ? "daysofweek" : "daysofmon");
        // An empty or missing day list yields an empty list rather than a single blank element.
        List<String> dayList = days == null || days.isEmpty() ? new ArrayList<>() : Arrays.asList(days.split(","));
        // Immediate runs (runningtype "0") ignore the saved predtime and pass -1.
        int predtime = "0".equals(bill.getString("runningtype")) ? -1 : bill.getInt("predtime");
        String cron = MDSCreatePlanTask.buildCron(predtime, bill.getBoolean("repeat"), repeattype, dayList);
        // The bill may come from an entity using either billno or number as its number field.
        String number = bill.getString(bill.containsProperty("billno") ? "billno" : "number");
        return MDSCreatePlanTask.planInfo(jobId, number, number, cron, bill.getDate("losedate"));
    }

    /**
     * 列表选中行的完整数据，未选中时为空数组
     */
    public static DynamicObject[] selectedData(IFormView view) {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        DynamicObject[] bills = new DynamicObject[rows == null ? 0 : rows.size()];
        for (int i = 0; i < bills.length; i++) {
            // Each selected row is reloaded in full, one loadSingle per row; a null selection
            // gives a zero-length array and no loads.
            bills[i] = BusinessDataServiceHelper.loadSingle(rows.get(i).getPrimaryKeyValue(), list.getEntityType().getName());
        }
        return bills;
    }

    /**
     * 打开运算设置界面，关闭时返回设置数据
     */
    public static void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> params) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId(SETTING_FORM);
        form.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback key "calculatesetting" is how the plugin recognizes the returned
        // settings when the modal closes.
        form.setCloseCallBack(new CloseCallBack(plugin, "calculatesetting"));
        form.setCustomParams(params);
        view.showForm(form);
    }

    /**
     * 需求计划运算方案的运算设置界面参数，单据状态取billstatus
     */
    public static Map<String, Object> getSetParams(DynamicObject rplancal, String hidden) {
        return getSetParams(rplancal, "billstatus", hidden);
    }

    /**
     * 需求计划运算方案的调度作业，运行需求计划运算任务
     */
    public static JobInfo initJobInfo(DynamicObject rplancal, int caltype) {
        Map<String, Object> params = new HashMap<>();
        // These values become the job parameters handed to the calculation task.
        params.put("rplancalid", rplancal.getPkValue());
        params.put("caltype", caltype);
        params.put("repeat", rplancal.getBoolean("repeat"));
        return initJobInfo(rplancal, "billno", CALC_TASK, params);
    }

    /**
     * 失效日期已过的已计划方案置为关闭
     */
    public static void updateLost(String entity) {
        // Only planned bills are loaded, with just the fields needed for the expiry check.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id, billstatus, losedate",
                new QFilter[] {new QFilter("billstatus", "=", Billstatus.PLAN.getCode())});
        for (DynamicObject bill : bills) {
            // compare works by day, so a bill whose losedate is today stays planned and one dated
            // yesterday is closed; each closed bill is updated on its own.
            if (bill.getDate("losedate") != null && compare(bill.getDate("losedate"), new Date()) < 0) {
                bill.set("billstatus", Billstatus.CLOSE.getCode());
                SaveServiceHelper.update(bill);
            }
        }
    }

    /**
     * 方案保存后按页面缓存的操作执行：rn为按运算设置生成调度并启用
     */
    public static void exec(String op, DynamicObject bill, IFormView view, int caltype) {
        // Every op other than "rn" is ignored.
        if (!"rn".equals(op)) {
            return;
        }
        String pk = bill.getPkValue().toString();
        Map<String, String> errors = new HashMap<>();
        // The lock is on mds_rplancal under opKey "calculating"; if it cannot be taken, no
        // scheduling happens and the bill is reported as being edited by another user.
        if (!createLock("mds_rplancal", "calculating", pk)) {
            errors.put(bill.getString("billno"), ResManager.loadKDString("其他用户正在编辑此单据。", "CalcuColumns_3", "mmc-mds-common"));
        } else {
            String error = schedule(bill, caltype);
            if (!error.isEmpty()) {
                errors.put(bill.getString("billno"), error);
            }
            // The lock is released only after schedule has written the bill back.
            releaseLock("mds_rplancal", "calculating", pk);
        }
        // exec handles a single bill, so the total is 1.
        showCalcErr(view, errors, 1);
    }

    /**
     * Returns "" on success or a localized reason otherwise; all three checks run before any
     * scheduler object is touched.
     */
    private static String schedule(DynamicObject bill, int caltype) {
        if (!isSaveStatus(bill)) {
            return ResManager.loadKDString("非暂存状态的单据不能执行运算操作。", "CalcuColumns_4", "mmc-mds-common");
        }
        String runningtype = bill.getString("runningtype");
        if (runningtype == null || runningtype.isEmpty()) {
            return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。", "CalcuColumns_5", "mmc-mds-common");
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Unlike compare, this keeps the time of day. Example: a run at noon on day 10 sets
        // yesterday to noon on day 9. A losedate of midnight on day 9 is earlier, so the run is
        // rejected. Midnight on day 10 passes.
        if (bill.getDate("losedate") != null && DateUtil.comp(yesterday.getTime(), bill.getDate("losedate"))) {
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "CalcuColumns_6", "mmc-mds-common");
        }
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        ScheduleDao scheduleDao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        String planId = bill.getString("planid");
        if (planId != null && !planId.isEmpty()) {
            // The earlier plan's tasks and the plan itself are deleted first, so a rescheduled
            // bill does not keep firing on its old schedule.
            ExecutorService.getInstance().getObjectFactory().getTaskDao().deleteTaskByScheduleId(planId);
            proxy.deletePlan(planId);
        }
        // The job is created and enabled before the plan because the plan is built from the jobId.
        String jobId = proxy.createJob(initJobInfo(bill, caltype));
        proxy.enableJob(jobId);
        PlanInfo plan = initPlanInfo(jobId, bill);
        // createPlan is repeated until the schedule DAO reports that the returned id exists; the
        // loop has no retry limit.
        do {
            planId = proxy.createPlan(plan);
        } while (!scheduleDao.existed(planId));
        proxy.enableSchedule(planId);
        // Storing jobid and planid lets the next run reuse this job and delete this plan.
        bill.set("jobid", jobId);
        bill.set("planid", planId);
        bill.set("billstatus", Billstatus.PLAN.getCode());
        // Immediate runs are marked RUNNING right away; timed ones wait for the schedule.
        bill.set("calstatus", "0".equals(runningtype) ? CalcStatus.RUNNING.getCode() : CalcStatus.WAIT.getCode());
        SaveServiceHelper.update(bill);
        return "";
    }

    /**
     * 通过界面的保存操作保存单据（保存后的处理在afterDoOperation中）
     */
    public static void saveBill(IFormView view) {
        view.invokeOperation("save");
    }
}
