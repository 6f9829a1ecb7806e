// Stand-in for the Kingdee Cosmic platform: runs a job's task class in-process at once; a plan runs only when the host fires it.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class JobClient {
    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        return run(job, null).getId();
    }

    /** The host fires an enabled plan: its job runs now. Returns the task, or null when the plan is not enabled. */
    @SuppressWarnings("unchecked")
    public static TaskInfo firePlan(String scheduleId) {
        DynamicObject plan = EntityStore.load("sch_schedule", scheduleId);
        if (plan == null || !"1".equals(plan.getString("enable"))) {
            return null;
        }
        DynamicObject record = plan.getDynamicObject("job");
        JobInfo job = new JobInfo();
        job.setId(String.valueOf(record.getPkValue()));
        job.setTaskClassname(record.getString("taskclassname"));
        job.setRunByUserId(record.getLong("runbyuser"));
        job.setRunByOrgId(record.getLong("runbyorg"));
        job.setParams((Map<String, Object>) record.getRawValue("params"));
        return run(job, scheduleId);
    }

    /** Runs the task as the job's user; the run is kept as an sch_task record. */
    public static TaskInfo run(JobInfo job, String scheduleId) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(new RequestContext(job.getRunByUserId() > 0 ? String.valueOf(job.getRunByUserId()) : caller.getUserId(),
                job.getRunByOrgId() > 0 ? job.getRunByOrgId() : caller.getOrgId()));
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_task");
        record.set("jobid", job.getId());
        record.set("scheduleid", scheduleId);
        record.set("taskclassname", job.getTaskClassname());
        TaskInfo info = new TaskInfo();
        AbstractTask task = null;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams()));
            info.setStatus("COMPLETED");
        } catch (Exception e) {
            info.setStatus("FAILED");
            record.set("message", String.valueOf(e));
        } finally {
            RequestContext.set(caller);
        }
        info.setTaskEnd(true);
        info.setProgress(100);
        info.setData(JSON.toJSONString(task == null ? new HashMap<>() : task.getCustomData()));
        record.set("status", info.getStatus());
        record.set("data", info.getData());
        SaveServiceHelper.save(new DynamicObject[] {record});
        info.setId(String.valueOf(record.getPkValue()));
        info.setJobId(job.getId());
        return info;
    }
}
