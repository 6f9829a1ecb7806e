/*
 * Scheduled task that loads the delivery-query setting named by the setid parameter. It fails with
 * a business exception when that setting does not exist, and otherwise reports progress 100 with
 * the completion message straight after the lookup.
 */
package kd.mmc.mds.common.deliveryquery.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发货查询运算任务，参数setid为发货查询运算设置
 */
public class DeliveryQueryTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(params.get("setid"), "mds_deliveryqueryset");
        if (setting == null) {
            throw new KDBizException(ResManager.loadKDString("发货查询运算设置不存在。", "DeliveryQueryTask_0", "mmc-mds-common"));
        }
        feedbackProgress(100, ResManager.loadKDString("发货查询运算完成。", "DeliveryQueryTask_1", "mmc-mds-common"), null);
    }
}
