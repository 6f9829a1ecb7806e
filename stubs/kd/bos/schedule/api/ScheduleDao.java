// Stand-in for the Kingdee Cosmic platform: the stored plans.
package kd.bos.schedule.api;

public interface ScheduleDao {
    boolean existed(String scheduleId);

    void disableSchedule(String scheduleId);

    void delete(String scheduleId);
}
