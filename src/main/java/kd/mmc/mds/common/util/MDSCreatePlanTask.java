/*
 * Creates a platform schedule job and a plan that fires it, and turns timing settings into a cron
 * expression and an end date. An instance keeps one timing JSON and one parameter map. CreatePlan
 * makes the job first, then a plan bound to the returned job id, and only after that do getJobid
 * and getPlanid hold values. The static helpers also serve other callers: cron reads a timing JSON
 * and settingsCron reads a settings map, both reduce them to day numbers and a second of the day
 * for buildCron, and loseDate supplies the plan's end.
 */
package kd.mmc.mds.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.JobDispatcherProxy;

/**
 * 按定时设置创建调度作业和调度计划；其中的调度计划生成方法供各运算设置共用
 */
public class MDSCreatePlanTask {
    /**
     * Indexed by day number modulo 7, so the settings' 7 maps to SUN and 1 maps to MON.
     */
    private static final String[] WEEKDAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private final String taskClassName;
    private final String jobNumber;
    private final String jobName;
    private final String planNumber;
    private final String planName;
    private final JSONObject timing;
    private final Map<String, Object> jobParams;
    private String planid;
    private String jobid;

    public MDSCreatePlanTask(String taskClassName, String jobNumber, String jobName, String planNumber, String planName,
            JSONObject timing, Map<String, Object> jobParams) {
        this.taskClassName = taskClassName;
        this.jobNumber = jobNumber;
        this.jobName = jobName;
        this.planNumber = planNumber;
        this.planName = planName;
        this.timing = timing;
        this.jobParams = jobParams;
    }

    /**
     * The job must exist before the plan, because the plan is created against the job id returned
     * here.
     */
    public void CreatePlan() {
        jobid = createJob(taskClassName, jobNumber, jobName, jobParams);
        planid = createPlan(jobid, planNumber, planName, cron(timing), loseDate(timing));
    }

    public String getPlanid() {
        return planid;
    }

    public String getJobid() {
        return jobid;
    }

    /**
     * 创建应用mds下由当前用户执行的调度作业，返回作业id
     */
    public static String createJob(String taskClassName, String number, String name, Map<String, Object> params) {
        return new JobDispatcherProxy().createJob(jobInfo(taskClassName, number, name, params));
    }

    public static JobInfo jobInfo(String taskClassName, String number, String name, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setNumber(number);
        job.setName(name);
        job.setAppId("mds");
        job.setJobType(JobType.REALTIME);
        // The job runs as the user, org and language of the current request, so this must be
        // called inside a request context.
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByOrgId(RequestContext.get().getOrgId());
        job.setRunByLang(Lang.get());
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        return job;
    }

    /**
     * 创建调度计划，返回计划id；计划由调用方启用
     */
    public static String createPlan(String jobId, String number, String name, String cron, Date endTime) {
        return new JobDispatcherProxy().createPlan(planInfo(jobId, number, name, cron, endTime));
    }

    public static PlanInfo planInfo(String jobId, String number, String name, String cron, Date endTime) {
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setNumber(number);
        plan.setName(name);
        plan.setCronExpression(cron);
        // The plan is valid from the moment it is built. A null endTime, which loseDate gives when
        // no expiry is set, is passed through unchanged.
        plan.setStartTime(new Date());
        plan.setEndTime(endTime);
        return plan;
    }

    /**
     * 调度表达式：predtime为当天秒数，小于0（立即执行）为当前时刻；重复时按周（days为1..7，7为星期日）或按月（days为1..31）执行，
     * 不重复时执行一次
     */
    public static String buildCron(int predtime, boolean repeat, String repeattype, List<String> days) {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        int time = predtime < 0 ? now : predtime;
        // Builds the seconds, minutes and hours fields. For example, predtime 30600 gives 30600 %
        // 60 = 0, 30600 % 3600 / 60 = 30 and 30600 / 3600 = 8, that is "0 30 8".
        String at = (time % 60) + " " + (time % 3600 / 60) + " " + (time / 3600);
        if (!repeat) {
            // A fixed time that is now or already past today moves the single run to tomorrow.
            // With predtime 30600 (08:30) and the clock at 10:00, the day advances by one. An
            // immediate run (predtime below 0) stays on today.
            if (predtime >= 0 && now >= time) {
                c.add(Calendar.DATE, 1);
            }
            // The single run pins day of month, month and year. Calendar counts months from 0,
            // hence the + 1.
            return at + " " + c.get(Calendar.DAY_OF_MONTH) + " " + (c.get(Calendar.MONTH) + 1) + " ? " + c.get(Calendar.YEAR);
        }
        List<String> names = new ArrayList<>();
        for (String day : days) {
            // Weekly days become names through WEEKDAYS, and monthly days keep their numbers. In
            // the weekly case each entry must be numeric text, or parseInt throws.
            names.add("0".equals(repeattype) ? WEEKDAYS[Integer.parseInt(day) % 7] : day);
        }
        // When no day is selected, * is used, which runs on every day of the week or month.
        String list = names.isEmpty() ? "*" : String.join(",", names);
        // A weekly schedule puts the list in the day-of-week field and ? in day of month. Every
        // other repeattype is treated as monthly, with the list in day of month. For example, days
        // 1 and 3 at 08:30 give "0 30 8 ? * MON,WED" when weekly and "0 30 8 1,3 * ?" when
        // monthly.
        return "0".equals(repeattype) ? at + " ? * " + list : at + " " + list + " * ?";
    }

    /**
     * 定时设置JSON的调度表达式
     */
    public static String cron(JSONObject timing) {
        List<String> days = new ArrayList<>();
        // Only repeattype "0" is weekly, read from the flags day1 to day7. Anything else,
        // including a missing value, reads m1 to m31, and a missing flag counts as false.
        boolean week = "0".equals(timing.getString("repeattype"));
        for (int i = 1; i <= (week ? 7 : 31); i++) {
            if (timing.getBooleanValue((week ? "day" : "m") + i)) {
                days.add(String.valueOf(i));
            }
        }
        // A missing predtime means the current time; non-numeric text makes parseInt throw.
        String predtime = timing.getString("predtime");
        return buildCron(predtime == null ? -1 : Integer.parseInt(predtime), timing.getBooleanValue("repeat"),
                timing.getString("repeattype"), days);
    }

    /**
     * 运算设置（op、runningtype、predtime秒数、repeat、repeattype、daysofweek/daysofmon）的调度表达式
     */
    @SuppressWarnings("unchecked")
    public static String settingsCron(Map<String, Object> settings) {
        // predtime is used only when it is a Number. Any other value, text included, falls back to
        // -1 and so to the current time.
        Object predtime = settings.get("predtime");
        String repeattype = (String) settings.get("repeattype");
        Object days = settings.get("0".equals(repeattype) ? "daysofweek" : "daysofmon");
        // repeat counts only when it is Boolean.TRUE. The day collection is copied into a new
        // list, and its elements must be strings because buildCron iterates them as String.
        return buildCron(predtime instanceof Number ? ((Number) predtime).intValue() : -1, Boolean.TRUE.equals(settings.get("repeat")),
                repeattype, days == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<String>) days));
    }

    /**
     * 定时设置JSON的失效日期，"-1"为无
     */
    public static Date loseDate(JSONObject timing) {
        String losedate = timing.getString("losedate");
        // Both a missing value and the "-1" marker mean no end date.
        if (losedate == null || "-1".equals(losedate)) {
            return null;
        }
        try {
            // A new formatter is created on each call, because SimpleDateFormat is not
            // thread-safe. Text in any other layout lands in the catch below and also yields no
            // end date.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(losedate);
        } catch (ParseException e) {
            return null;
        }
    }
}
