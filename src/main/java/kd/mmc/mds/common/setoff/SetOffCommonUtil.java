/*
 * Small helpers for setoff: a millisecond timestamp used to make job numbers distinct, day
 * truncation, and a stop request. The stop request only sets the log to C, and
 * FNSetoffExecUtil.run acts on it between settings.
 */
package kd.mmc.mds.common.setoff;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 冲减公共方法
 */
public class SetOffCommonUtil {

    /**
     * 时间戳，用于作业、计划编码唯一
     */
    public static String getDateString() {
        // The string has 17 digits down to milliseconds, so two calls within the same millisecond
        // return the same text.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 日期去掉时分秒
     */
    public static Date formatDate(Date date) {
        return DateUtil.getZeroTime(date);
    }

    /**
     * 终止冲减：日志置为终止(C)，执行中的冲减任务见此状态即停止
     */
    public static void stoptask(Long setofflogId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(setofflogId, FNSetoffExecUtil.LOG);
        // An unknown log id is ignored without error.
        if (log != null) {
            log.set("execstat", "C");
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }
}
