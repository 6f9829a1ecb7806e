package kd.mmc.mds.common.setoff;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.mmc.mds.common.util.DateUtil;

/**
 * 冲减公共方法
 */
public class SetOffCommonUtil {

    /**
     * 时间戳，用于作业、计划编码唯一
     */
    public static String getDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 日期去掉时分秒
     */
    public static Date formatDate(Date date) {
        return DateUtil.getZeroTime(date);
    }
}
