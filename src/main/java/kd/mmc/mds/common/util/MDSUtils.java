package kd.mmc.mds.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * MDS公共方法
 */
public class MDSUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * 字段的数据类型：属性类名去掉Prop，如text、decimal、date、basedata
     */
    public static String getMetaDataFieldType(DynamicProperty prop) {
        String name = prop.getClass().getSimpleName();
        return (name.endsWith("Prop") ? name.substring(0, name.length() - 4) : name).toLowerCase();
    }
}
