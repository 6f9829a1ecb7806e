/*
 * Supplies the entry field names that key history rows: material and prodorg, whatever vertype is
 * passed.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划数据的字段定义
 */
public class PlanDataFieldsSetter {

    /**
     * 确定一行历史数据的分录字段：物料与供应组织
     */
    public static List<String> getHisDataKey(String vertype) {
        List<String> keys = new ArrayList<>();
        keys.add("material");
        keys.add("prodorg");
        return keys;
    }
}
