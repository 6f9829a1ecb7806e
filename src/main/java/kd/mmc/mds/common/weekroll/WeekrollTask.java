/*
 * Scheduled entry point that reads the bill id and re-execute flag from the job parameters and
 * runs WeekrollExecUtil.run.
 */
package kd.mmc.mds.common.weekroll;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 周滚动调度任务
 */
public class WeekrollTask extends AbstractTask {
    static final String PARAM_ID = "weekrollid";
    static final String PARAM_REEXEC = "rexec";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The id goes through String, so a Long, an Integer or numeric text all work. rexec is
        // true only for Boolean.TRUE, so a missing value or the text "true" gives false.
        WeekrollExecUtil.run(Long.valueOf(String.valueOf(params.get(PARAM_ID))), Boolean.TRUE.equals(params.get(PARAM_REEXEC)));
    }
}
