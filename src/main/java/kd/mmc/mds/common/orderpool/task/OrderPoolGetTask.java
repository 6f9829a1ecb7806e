/*
 * Scheduled entry point for fetching orders. A configuration problem reported by getOrders is
 * thrown as a business exception so the job fails. Otherwise the number of bills with new pool
 * data and the per-bill error map go back as custom data.
 */
package kd.mmc.mds.common.orderpool.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.orderpool.util.OrderPoolGetSettingUtils;

/**
 * 订单池定时获取订单的调度任务：按已保存的获取设置获取订单，失败的源单反馈为errors
 */
public class OrderPoolGetTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Set<Long> successIds = new HashSet<>();
        Map<Long, String> errors = new HashMap<>();
        String error = OrderPoolGetSettingUtils.getOrders(successIds, errors);
        if (error != null) {
            throw new KDBizException(error);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("success", successIds.size());
        data.put("errors", errors);
        feedbackCustomdata(data);
    }
}
