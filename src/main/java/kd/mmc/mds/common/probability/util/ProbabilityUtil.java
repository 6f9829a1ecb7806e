package kd.mmc.mds.common.probability.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 概率计算与备货公共方法
 */
public class ProbabilityUtil {

    /**
     * 清除集合中每行所列属性的变更标记，关闭时不再提示保存
     */
    public static void setBizChanged(DynamicObject dataEntity, String collectionKey, List<String> propertyKeys) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(collectionKey);
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            for (String key : propertyKeys) {
                DynamicProperty p = row.getDataEntityType().getProperty(key);
                if (p != null) {
                    row.getDataEntityState().setBizChanged(p.getOrdinal(), false);
                }
            }
        }
    }
}
