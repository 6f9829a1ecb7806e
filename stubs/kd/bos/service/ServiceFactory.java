// Stand-in for the Kingdee Cosmic platform: platform services by interface.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.JobDispatcherProxy;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) new JobDispatcherProxy();
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
