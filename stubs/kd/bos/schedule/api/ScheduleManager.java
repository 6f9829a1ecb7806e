// Stand-in for the Kingdee Cosmic platform: enables plans and jobs.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableSchedule(String scheduleId);

    void enableJob(String jobId);
}
