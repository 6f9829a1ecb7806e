package kd.mmc.mds.common.util;

/**
 * 计划数据与预测数据的转换
 */
public class PlanDataToFcDataTranUtil {
}
