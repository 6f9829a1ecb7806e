// Stand-in for the Kingdee Cosmic platform: creates, enables and deletes jobs (sch_job) and plans (sch_schedule) in the store.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes jobs and plans straight into EntityStore records. A job id of digits only becomes the
 * record key, and params are stored as the raw map. Enabling sets enable to "1" only when the
 * record exists.
 */
public class JobDispatcherProxy implements ScheduleManager {
    public String createJob(JobInfo job) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_job");
        if (job.getId() != null && job.getId().matches("\\d+")) {
            record.set("id", Long.valueOf(job.getId()));
        }
        record.set("number", job.getNumber());
        record.set("name", job.getName());
        record.set("appid", job.getAppId());
        record.set("taskclassname", job.getTaskClassname());
        record.set("runbyuser", job.getRunByUserId());
        record.set("runbyorg", job.getRunByOrgId());
        record.setRawValue("params", job.getParams());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return String.valueOf(record.getPkValue());
    }

    public String createPlan(PlanInfo plan) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        record.set("number", plan.getNumber());
        record.set("name", plan.getName());
        record.set("job", plan.getJobId());
        record.set("cronexpression", plan.getCronExpression());
        record.set("starttime", plan.getStartTime());
        record.set("endtime", plan.getEndTime());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return String.valueOf(record.getPkValue());
    }

    public void deleteJob(String jobId) {
        EntityStore.delete("sch_job", jobId);
    }

    public void deletePlan(String scheduleId) {
        EntityStore.delete("sch_schedule", scheduleId);
    }

    @Override
    public void enableSchedule(String scheduleId) {
        enable("sch_schedule", scheduleId);
    }

    @Override
    public void enableJob(String jobId) {
        enable("sch_job", jobId);
    }

    private static void enable(String entity, String id) {
        DynamicObject record = EntityStore.load(entity, id);
        if (record != null) {
            record.set("enable", "1");
            SaveServiceHelper.update(record);
        }
    }
}
