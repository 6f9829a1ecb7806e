// Stand-in for the Kingdee Cosmic platform: runs a job's task class in-process once the user's action has returned; a plan runs only when the host fires it.
package kd.bos.schedule.executor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class JobClient {
    private static final Deque<Runnable> DISPATCHED = new ArrayDeque<>();
    private static int actions;

    private JobClient() {
    }

    /** Keeps the run as a new sch_task record; it runs at once outside a user's action, else once the action has returned. */
    public static String dispatch(JobInfo job) {
        DynamicObject record = record(job, null);
        SaveServiceHelper.save(new DynamicObject[] {record});
        if (actions == 0) {
            run(job, record);
        } else {
            DISPATCHED.add(() -> run(job, record));
        }
        return String.valueOf(record.getPkValue());
    }

    public static void action(Runnable body) {
        action(() -> {
            body.run();
            return null;
        });
    }

    /** The host handles a user's action; the jobs it dispatched run in order once the outermost action has returned. */
    public static <T> T action(Supplier<T> body) {
        actions++;
        try {
            return body.get();
        } finally {
            if (--actions == 0) {
                while (!DISPATCHED.isEmpty()) {
                    DISPATCHED.poll().run();
                }
            }
        }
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
        return run(job, record(job, scheduleId));
    }

    private static DynamicObject record(JobInfo job, String scheduleId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_task");
        record.set("jobid", job.getId());
        record.set("scheduleid", scheduleId);
        record.set("taskclassname", job.getTaskClassname());
        return record;
    }

    private static TaskInfo run(JobInfo job, DynamicObject record) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(new RequestContext(job.getRunByUserId() > 0 ? String.valueOf(job.getRunByUserId()) : caller.getUserId(),
                job.getRunByOrgId() > 0 ? job.getRunByOrgId() : caller.getOrgId()));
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
