package kd.mmc.mds.common.deliveryquery.task;

/**
 * 发货查询运算任务进度界面的点击处理
 */
public class DeliveryQueryClick {
}
