// Stand-in for the Kingdee Cosmic platform: the base of a scheduled task, run with its parameters; it reports progress and a data map.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();
    private int progress;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress = percent;
        if (data != null) {
            customData.putAll(data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public int getProgress() {
        return progress;
    }
}
