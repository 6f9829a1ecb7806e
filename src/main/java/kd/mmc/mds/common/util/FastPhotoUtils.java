/*
 * Builds the snapshot-setting task job from the settings form. It can run the job at once, store
 * it with createJob, or schedule a stored job with createPlan. All paths share the job number
 * "mds_fastphoto", the localized name and the same parameters.
 */
package kd.mmc.mds.common.util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.JobClient;

/**
 * 快照任务：立即执行或按快照设置创建调度作业与计划（任务FastPhotoSetTask）
 */
public class FastPhotoUtils {
    private static final String TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";

    public static Object runFastPhotoImediatly(Map<String, Object> settings) {
        // Returns whatever the dispatcher returns for the immediate run.
        return JobClient.dispatch(MDSCreatePlanTask.jobInfo(TASK, "mds_fastphoto", name(), params(settings)));
    }

    public static String createJob(Map<String, Object> settings) {
        return MDSCreatePlanTask.createJob(TASK, "mds_fastphoto", name(), params(settings));
    }

    public static String createPlan(String jobId, Map<String, Object> settings) {
        // jobId is expected to be the value createJob returned. The cron comes from settingsCron,
        // and the plan ends at losedate.
        return MDSCreatePlanTask.createPlan(jobId, "mds_fastphoto", name(), MDSCreatePlanTask.settingsCron(settings),
                (Date) settings.get("losedate"));
    }

    /**
     * 任务参数：billno为所选版本或需求类型的主键
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(Map<String, Object> settings) {
        Map<String, Object> params = new HashMap<>();
        Object reqtype = settings.get("reqtype");
        // reqtype is copied into a new set, and a missing value becomes an empty set. A
        // non-collection value fails with ClassCastException.
        params.put("billno", reqtype == null ? new HashSet<String>() : new HashSet<>((Collection<String>) reqtype));
        params.put("fastphototype", settings.get("fastphototype"));
        params.put("coverflag", settings.get("coverflag"));
        return params;
    }

    private static String name() {
        return ResManager.loadKDString("快照设置", "FastPhotoUtils_0", "mmc-mds-common");
    }
}
