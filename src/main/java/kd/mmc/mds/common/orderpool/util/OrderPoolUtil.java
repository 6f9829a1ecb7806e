/*
 * Gives the same organisation view scheme "01" whatever entity type and org field are passed.
 */
package kd.mmc.mds.common.orderpool.util;

import kd.bos.entity.MainEntityType;

/**
 * 订单池公共方法
 */
public class OrderPoolUtil {

    /**
     * 源单组织字段取有权组织时用的组织视图方案：行政组织视图
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType type, String orgFieldKey) {
        return "01";
    }
}
