/*
 * Builds the job for the clear-plan-data task from selected bills. The job can be dispatched at
 * once, or stored by createJob and then scheduled by createPlan. createPlan reads the job id, so
 * it needs the JobInfo that createJob returned. All three paths share jobInfo, which turns bills
 * into distinct version ids.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 清空计划数据任务：立即执行或按清空设置创建调度作业与计划（任务ClearMdsPlanDataTask）
 */
public class ClearMdsPlanDataUtils {
    private static final String TASK = "kd.mmc.mds.formplugin.basedata.task.ClearMdsPlanDataTask";

    public static void runClearImediatly(Map<String, Object> settings, List<Object> billIds, String entityNumber) {
        // Dispatches without first registering a stored job, so there is no job id to schedule
        // later.
        JobClient.dispatch(jobInfo(settings, billIds, entityNumber));
    }

    /**
     * 创建调度作业，返回带作业id的作业信息
     */
    public static JobInfo createJob(Map<String, Object> settings, List<Object> billIds, String entityNumber) {
        JobInfo job = jobInfo(settings, billIds, entityNumber);
        // The dispatcher's id is stored on the JobInfo, and createPlan later passes it on.
        job.setId(new JobDispatcherProxy().createJob(job));
        return job;
    }

    public static String createPlan(Map<String, Object> settings, JobInfo job) {
        // The cron expression comes from the run settings, and the plan ends at the settings'
        // losedate.
        return MDSCreatePlanTask.createPlan(job.getId(), job.getNumber(), job.getName(), MDSCreatePlanTask.settingsCron(settings),
                (Date) settings.get("losedate"));
    }

    /**
     * 任务参数：所选单据的版本id（fcvrnnum）及运行设置
     */
    private static JobInfo jobInfo(Map<String, Object> settings, List<Object> billIds, String entityNumber) {
        List<Object> versionIds = new ArrayList<>();
        // Only the fcvrnnum field is loaded, since that is all the task parameters need.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, "fcvrnnum", new QFilter[] {new QFilter("id", "in", billIds)})) {
            Object versionId = bill.getDynamicObject("fcvrnnum") == null ? null : bill.getDynamicObject("fcvrnnum").getPkValue();
            // Bills without a version are skipped. Repeated versions are kept once, in first-seen
            // order.
            if (versionId != null && !versionIds.contains(versionId)) {
                versionIds.add(versionId);
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("fcvrnnum", versionIds);
        params.put("predtime", settings.get("predtime"));
        params.put("runningtype", settings.get("runningtype"));
        params.put("repeat", settings.get("repeat"));
        // Every clear job shares the fixed number "mds_clearplandata"; it is not made unique per
        // run.
        return MDSCreatePlanTask.jobInfo(TASK, "mds_clearplandata", ResManager.loadKDString("清空计划数据", "ClearMdsPlanDataUtils_0",
                "mmc-mds-common"), params);
    }
}
