/*
 * Scheduled job entry point: it reads the log id that FNSetoffExecUtil.exec stored under PARAM_ID
 * and runs the setoff for that log.
 */
package kd.mmc.mds.common.setoff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 预测冲减调度任务
 */
public class SetoffTask extends AbstractTask {
    static final String PARAM_ID = "setofflogid";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Converting through String accepts either a Long or a numeric string. A missing parameter
        // becomes "null" and throws NumberFormatException.
        FNSetoffExecUtil.run(Long.valueOf(String.valueOf(params.get(PARAM_ID))));
    }
}
