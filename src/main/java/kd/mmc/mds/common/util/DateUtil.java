package kd.mmc.mds.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：返回的日期均为零点
 */
public class DateUtil {

    /**
     * 零点
     */
    public static Date getZeroTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * a晚于b
     */
    public static boolean comp(Date a, Date b) {
        return a.after(b);
    }

    /**
     * 所在周的第一天（firstDay为Calendar.MONDAY等）
     */
    public static Date getTheWeekStart(Date date, int firstDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(date));
        int back = (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        c.add(Calendar.DATE, -back);
        return c.getTime();
    }

    public static Date findTheWeekMonday(Date date) {
        return getTheWeekStart(date, Calendar.MONDAY);
    }

    public static Date findMondayCurrentWeek(Date date) {
        return getTheWeekStart(date, Calendar.MONDAY);
    }

    /**
     * 周一按版本的星期（Mon..Fri）偏移
     */
    public static Date getMondayOffset(Date monday, String dayofweek) {
        int offset = java.util.Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").indexOf(dayofweek);
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(monday));
        c.add(Calendar.DATE, Math.max(offset, 0));
        return c.getTime();
    }

    /**
     * 导出单元格的日期时间文本
     */
    public static String formatDateTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
