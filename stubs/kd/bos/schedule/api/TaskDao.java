// Stand-in for the Kingdee Cosmic platform: the tasks run for plans.
package kd.bos.schedule.api;

public interface TaskDao {
    void deleteTaskByScheduleId(String scheduleId);
}
