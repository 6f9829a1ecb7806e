/*
 * Date helpers for plan-data date columns, all built on getZeroTime so that results carry no time
 * of day. Weeks go through getTheWeekStart with Monday as the first day, and months through
 * Calendar's day of month. getBetweenDates lists each day in a range, and distinct maps each day
 * to its period date with getPeriodDate, then sorts and dedups them in a TreeSet. getBetweenWeeks,
 * getMondaysOffset and getMonthOffset are thin views over that pipeline.
 */
package kd.mmc.mds.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 日期工具：返回的日期均为零点
 */
public class DateUtil {

    /**
     * 零点
     */
    public static Date getZeroTime(Date date) {
        // Calendar.getInstance uses the default time zone, so "midnight" is local midnight.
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
        // Strict comparison; equal instants give false.
        return a.after(b);
    }

    /**
     * 所在周的第一天（firstDay为Calendar.MONDAY等）
     */
    public static Date getTheWeekStart(Date date, int firstDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(date));
        // Adding 7 keeps the value non-negative. Example: Wednesday (4) with Monday (2) gives
        // (4-2+7)%7 = 2, so it steps back two days. Sunday (1) gives 6, so it steps back to the
        // previous Monday.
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
        // The list also holds "Sat" and "Sun", so offsets run 0 to 6; an unknown or null name
        // gives -1, which is clamped to 0, meaning Monday.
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
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // null gives "".
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    // ---------- 计划数据日期列 ----------

    /**
     * 两日期间的每一天（含首尾），任一为空时为空列表
     */
    public static List<Date> getBetweenDates(Date start, Date end) {
        List<Date> dates = new ArrayList<>();
        if (start == null || end == null) {
            return dates;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(start));
        // Cutting end to midnight keeps the last day even when end has a time of day; a start
        // later than end gives an empty list.
        Date last = getZeroTime(end);
        while (!c.getTime().after(last)) {
            dates.add(c.getTime());
            c.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * 两日期间涉及的每一周，startDate为该周周一
     */
    public static List<Map<String, Object>> getBetweenWeeks(Date start, Date end) {
        List<Map<String, Object>> weeks = new ArrayList<>();
        // Every day maps to its Monday and duplicates collapse, so each week appears once, in
        // ascending order.
        for (Date monday : distinct(getBetweenDates(start, end), 1, null)) {
            Map<String, Object> week = new HashMap<>();
            week.put("startDate", monday);
            weeks.add(week);
        }
        return weeks;
    }

    /**
     * 从今天起（周计划从本周周一、月计划从本月1日）若干期内的每一天；cycletype：0日、1周、3月
     */
    public static List<Date> getWorkDates(String cycletype, int periods) {
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(new Date()));
        int unit = Calendar.DATE;
        // Weekly example: with periods 2 on a Wednesday, start is this Monday, and adding 2 weeks
        // minus 1 day ends on the Sunday of next week, giving 14 days.
        if ("1".equals(cycletype)) {
            c.setTime(findMondayCurrentWeek(c.getTime()));
            unit = Calendar.WEEK_OF_YEAR;
        } else if ("3".equals(cycletype)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            unit = Calendar.MONTH;
        }
        Date start = c.getTime();
        // periods of 0 or less are treated as 1.
        c.add(unit, Math.max(periods, 1));
        c.add(Calendar.DATE, -1);
        return getBetweenDates(start, c.getTime());
    }

    /**
     * 自start起的前periods个工作日
     */
    public static List<Date> findCustomStart(Date start, List<Date> workdates, int periods) {
        List<Date> dates = new ArrayList<>();
        for (Date date : workdates) {
            // Keeps the first periods dates that are not before start, in workdates' own order.
            if (!date.before(start) && dates.size() < periods) {
                dates.add(date);
            }
        }
        return dates;
    }

    public static boolean currentIsMonday(Date date) {
        // A day is a Monday when its midnight equals the Monday of its week.
        return getZeroTime(date).equals(findMondayCurrentWeek(date));
    }

    public static boolean currentIsMonthFirst(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * 自start起的前periods个周一
     */
    public static List<Date> findMonday(Date start, List<Date> workdates, int periods) {
        List<Date> mondays = new ArrayList<>();
        for (Date date : workdates) {
            // Same selection as findCustomStart, restricted to Mondays.
            if (!date.before(start) && currentIsMonday(date) && mondays.size() < periods) {
                mondays.add(date);
            }
        }
        return mondays;
    }

    /**
     * 各日期所在周按版本星期（Mon..Fri）偏移后的日期，去重升序
     */
    public static List<Date> getMondaysOffset(List<Date> dates, String dayofweek) {
        return distinct(dates, 1, dayofweek);
    }

    /**
     * 各日期所在月按版本的月初（Mbeg）、月中（Mmid）、月末（Mend）偏移后的日期，去重升序
     */
    public static List<Date> getMonthOffset(List<Date> dates, String dayofweek) {
        return distinct(dates, 3, dayofweek);
    }

    /**
     * 日期所在期间（cycletype：0日、1周、3月）按偏移的日期
     */
    public static Date getPeriodDate(Date date, String cycletype, String offset) {
        if ("1".equals(cycletype)) {
            return getMondayOffset(findMondayCurrentWeek(date), offset);
        }
        // Any cycletype other than "1" or "3", including null, returns the day itself.
        if (!"3".equals(cycletype)) {
            return getZeroTime(date);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getZeroTime(date));
        // "Mend" gives the month's actual last day (28 to 31) and "Mmid" gives the 15th; anything
        // else, including "Mbeg" and null, gives the 1st.
        int day = "Mend".equals(offset) ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : "Mmid".equals(offset) ? 15 : 1;
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    private static List<Date> distinct(List<Date> dates, int cycletype, String offset) {
        // The TreeSet both removes duplicates and sorts ascending.
        TreeSet<Date> periods = new TreeSet<>();
        for (Date date : dates) {
            periods.add(getPeriodDate(date, String.valueOf(cycletype), offset));
        }
        return new ArrayList<>(periods);
    }
}
