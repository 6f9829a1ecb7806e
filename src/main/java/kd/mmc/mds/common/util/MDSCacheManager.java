/*
 * Keeps text values in one map held by the single static instance from getInst, so all callers
 * share it. A value is addressed by region and key joined with a bar, and storing null removes the
 * entry instead of storing it.
 */
package kd.mmc.mds.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MDS运算缓存，按区域存放文本数据
 */
public class MDSCacheManager {
    private static final MDSCacheManager INST = new MDSCacheManager();
    private final Map<String, String> data = new ConcurrentHashMap<>();

    public static MDSCacheManager getInst() {
        return INST;
    }

    public String getData(String region, String key) {
        return data.get(region + "|" + key);
    }

    /**
     * 放入数据，值为空时移除
     */
    public void putData(String region, String key, String value) {
        if (value == null) {
            data.remove(region + "|" + key);
        } else {
            data.put(region + "|" + key, value);
        }
    }
}
