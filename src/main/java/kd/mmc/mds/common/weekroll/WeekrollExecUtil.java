/*
 * Starts weekly-roll runs of mds_weekroll bills, either at once through JobClient.dispatch or on a
 * schedule through a job and plan built by MDSCreatePlanTask. It also holds the run itself, which
 * WeekrollTask calls. run marks the bill as running and saves it, reloads it to see whether it was
 * stopped meanwhile, then records end time, duration and completion. Each stage appends a log row
 * and saves. Job and plan numbers carry the date string from SetOffCommonUtil.
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;

/**
 * 周滚动执行：执行状态execstatus E执行中、D完成、C终止；accstatus A未执行、B执行中、C已完成
 */
public class WeekrollExecUtil {
    private static final String ENTITY = "mds_weekroll";
    private static final String TASK = WeekrollTask.class.getName();

    /**
     * 后台执行周滚动
     */
    public static void exec(Long weekrollId, boolean rexec) {
        Map<String, Object> params = new HashMap<>();
        params.put(WeekrollTask.PARAM_ID, weekrollId);
        params.put(WeekrollTask.PARAM_REEXEC, rexec);
        // Dispatches the job built by jobInfo directly, without a stored plan. Because jobInfo
        // reads the request context, this must run inside a user request.
        JobClient.dispatch(MDSCreatePlanTask.jobInfo(TASK, "weekrolljob-" + SetOffCommonUtil.getDateString(),
                ResManager.loadKDString("周滚动任务", "WeekrollExecUtil_0", "mmc-mds-common"), params));
    }

    public static String createJob(Long weekrollId, JSONObject timing) {
        Map<String, Object> params = new HashMap<>();
        params.put(WeekrollTask.PARAM_ID, weekrollId);
        // Scheduled runs always pass false, so earlier log rows are kept and new ones accumulate.
        params.put(WeekrollTask.PARAM_REEXEC, false);
        return MDSCreatePlanTask.createJob(TASK, "weekrolljob-" + SetOffCommonUtil.getDateString(),
                ResManager.loadKDString("周滚动任务", "WeekrollExecUtil_0", "mmc-mds-common"), params);
    }

    public static String createPlan(String jobId, JSONObject timing) {
        return MDSCreatePlanTask.createPlan(jobId, "weekrollplan-" + SetOffCommonUtil.getDateString(),
                ResManager.loadKDString("周滚动计划", "WeekrollExecUtil_1", "mmc-mds-common"), MDSCreatePlanTask.cron(timing),
                MDSCreatePlanTask.loseDate(timing));
    }

    /**
     * 执行周滚动，随时保存进度与日志；执行中被终止（execstatus为C）则停止
     */
    static void run(Long weekrollId, boolean rexec) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(weekrollId, ENTITY);
        // An id with no bill ends the run without any log or save.
        if (bill == null) {
            return;
        }
        Date start = new Date();
        if (rexec) {
            // On re-execution the old log rows are cleared before the start log is added.
            bill.getDynamicObjectCollection("logentry").clear();
        }
        bill.set("execstatus", "E");
        bill.set("accstatus", "B");
        bill.set("calculatepro", 0);
        bill.set("stime", start);
        bill.set("etime", null);
        bill.set("summin", BigDecimal.ZERO);
        addLog(bill, ResManager.loadKDString("周滚动开始执行。", "WeekrollExecUtil_2", "mmc-mds-common"));
        // Saved at once, so the running state and start log are stored before the reload below.
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // The reload picks up changes saved by others since the save above. If execstatus was set
        // to C in between, the bill gets a stop log and keeps accstatus B, no etime and progress
        // 0.
        bill = BusinessDataServiceHelper.loadSingle(weekrollId, ENTITY);
        if ("C".equals(bill.getString("execstatus"))) {
            addLog(bill, ResManager.loadKDString("周滚动已终止。", "WeekrollExecUtil_3", "mmc-mds-common"));
            SaveServiceHelper.save(new DynamicObject[] {bill});
            return;
        }
        Date end = new Date();
        bill.set("etime", end);
        // Elapsed milliseconds become minutes with two decimals, rounded half up. For example,
        // 95000 ms gives 95000 / 60000 = 1.5833, stored as 1.58.
        bill.set("summin", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(60000), 2, RoundingMode.HALF_UP));
        bill.set("calculatepro", 100);
        bill.set("accstatus", "C");
        bill.set("execstatus", "D");
        addLog(bill, ResManager.loadKDString("周滚动执行完成。", "WeekrollExecUtil_4", "mmc-mds-common"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static void addLog(DynamicObject bill, String text) {
        // Appends the row to the in-memory bill only; it is stored by the caller's next save.
        DynamicObject log = bill.getDynamicObjectCollection("logentry").addNew();
        log.set("logtime", new Date());
        log.set("loginfo", text);
    }
}
