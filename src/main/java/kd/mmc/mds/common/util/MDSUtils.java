/*
 * Small shared helpers: a null-or-empty text test, a field type name taken from a property's class
 * name, and a lookup of module parameters stored as number and value rows in mds_sysconfig.
 */
package kd.mmc.mds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        // Drops a trailing Prop from the simple class name and lowercases the rest. DecimalProp
        // gives decimal, and a class without the suffix is only lowercased.
        String name = prop.getClass().getSimpleName();
        return (name.endsWith("Prop") ? name.substring(0, name.length() - 4) : name).toLowerCase();
    }

    /**
     * 模块参数（mds_sysconfig，编码为参数名），未设置时取默认值
     */
    public static String getMdsSysConfig(String key, String defaultValue) {
        // The parameter row is matched on number. Both a missing row and an empty value give
        // defaultValue.
        DynamicObject config = QueryServiceHelper.queryOne("mds_sysconfig", "value", new QFilter[] {new QFilter("number", "=", key)});
        String value = config == null ? null : config.getString("value");
        return isEmpty(value) ? defaultValue : value;
    }
}
