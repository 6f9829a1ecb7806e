package kd.mmc.mds.common.util;

/**
 * MDS公共方法
 */
public class MDSUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
