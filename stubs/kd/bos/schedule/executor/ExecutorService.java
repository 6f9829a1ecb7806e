// Stand-in for the Kingdee Cosmic platform: the scheduler's data access to plans (sch_schedule) and run tasks (sch_task).
package kd.bos.schedule.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One shared instance. Each factory and DAO call builds a new object over EntityStore: disabling
 * sets enable to "0" only when the plan loads, and task deletion removes sch_task records by
 * scheduleid.
 */
public final class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();

    private ExecutorService() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    /** Hands out the data access objects. */
    public static class ObjectFactory {
        public ScheduleDao getScheduleDao() {
            return new ScheduleDao() {
                public boolean existed(String scheduleId) {
                    return scheduleId != null && EntityStore.exists("sch_schedule", scheduleId);
                }

                public void disableSchedule(String scheduleId) {
                    DynamicObject plan = EntityStore.load("sch_schedule", scheduleId);
                    if (plan != null) {
                        plan.set("enable", "0");
                        SaveServiceHelper.update(plan);
                    }
                }

                public void delete(String scheduleId) {
                    EntityStore.delete("sch_schedule", scheduleId);
                }
            };
        }

        public TaskDao getTaskDao() {
            return scheduleId -> DeleteServiceHelper.delete("sch_task", new QFilter[] {new QFilter("scheduleid", "=", scheduleId)});
        }
    }
}
