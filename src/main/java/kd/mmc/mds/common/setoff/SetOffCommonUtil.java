package kd.mmc.mds.common.setoff;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
