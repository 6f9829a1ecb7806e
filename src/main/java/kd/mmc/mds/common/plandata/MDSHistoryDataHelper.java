/*
 * Moves past-period plan quantities into mds_plandatahistory and reads them back per row.
 * movePlanData2HisData takes every date column of a version's mds_plandata bills dated before
 * today. For each such column it writes one history record per entry row, after deleting that
 * version's older history for those dates. getHistoryDataByVersionId reads that history back into
 * one list of nine quantities per key from buildHistoryKey. Each list's positions match the dates
 * from getHistoryDateByCytype, nearest period first. Both directions key rows by the material and
 * prodorg fields that PlanDataFieldsSetter supplies.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 计划数据的历史数据（过去期间的数量，mds_plandatahistory）
 */
public class MDSHistoryDataHelper {
    private static final Log log = LogFactory.getLog(MDSHistoryDataHelper.class);
    private static final String HISTORY = "mds_plandatahistory";
    /**
     * Number of past periods read back. getHistoryDateByCytype and zeros both size their lists by
     * it, which keeps the date list and every quantity list aligned by index.
     */
    private static final int HIS_PERIODS = 9;

    /**
     * 分录行按关键字段的值（基础资料取主键）拼成的键
     */
    public static String buildHistoryKey(List<String> keyFields, DynamicObject entryRow) {
        StringBuilder key = new StringBuilder();
        for (String field : keyFields) {
            Object value = entryRow.get(field);
            // A reference field adds its primary key and any other value adds its string form,
            // each followed by "@@@". For material pk 100 and prodorg pk 7 the key is
            // "100@@@7@@@". A null value appends "null".
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append("@@@");
        }
        return key.toString();
    }

    /**
     * 当前之前的最多9个期间日期（按版本周期与偏移），由近及远
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date now, String dayofweek) {
        List<Date> dates = new ArrayList<>();
        if (cytype == null) {
            return dates;
        }
        Calendar c = Calendar.getInstance();
        // Counting starts from midnight, so the stepped dates carry no time of day.
        c.setTime(DateUtil.getZeroTime(now));
        // Cycle "1" steps back by week, "3" by month, and any other value by day.
        int unit = "1".equals(cytype) ? Calendar.WEEK_OF_YEAR : "3".equals(cytype) ? Calendar.MONTH : Calendar.DATE;
        // Moving to the 1st before stepping by month avoids clamping drift. From 31 March, one
        // month back would give 28 February, and every later step would then stay on the 28th.
        if ("3".equals(cytype)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        // The step back comes before the first date is taken, so the current period is never
        // included. The loop yields nine dates, nearest first.
        for (int i = 0; i < HIS_PERIODS; i++) {
            c.add(unit, -1);
            // Each date is normalised by getPeriodDate. History dates are normalised the same way,
            // so the two can be matched with equals.
            dates.add(DateUtil.getPeriodDate(c.getTime(), cytype, dayofweek));
        }
        return dates;
    }

    /**
     * 版本各行过去期间的历史数量，按buildHistoryKey的键；值与getHistoryDateByCytype的日期一一对应，无数据为0
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionPk, String cytype, String dayofweek) {
        Map<String, List<BigDecimal>> values = new HashMap<>();
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionPk, "mds_vrds");
        // A missing version or cycle type gives an empty map rather than lists of zeros.
        if (version == null || cytype == null) {
            return values;
        }
        // Periods are counted back from the current time, not from any date on the version.
        List<Date> dates = getHistoryDateByCytype(cytype, new Date(), dayofweek);
        List<String> keyFields = PlanDataFieldsSetter.getHisDataKey(version.getString("vertype"));
        for (DynamicObject his : BusinessDataServiceHelper.load(HISTORY, "fcvrnnum,material,prodorg,targetdate,qty",
                new QFilter[] {new QFilter("fcvrnnum", "=", version.getPkValue())})) {
            // indexOf finds the history date by Date.equals. A record outside the nine periods
            // gets -1 and is ignored.
            int i = dates.indexOf(DateUtil.getPeriodDate(his.getDate("targetdate"), cytype, dayofweek));
            if (i >= 0) {
                // A key seen for the first time starts with nine zeros, so periods without history
                // read 0. Records with the same key and period are summed: 5 and 3 in the second
                // period give 8 at index 1.
                List<BigDecimal> list = values.computeIfAbsent(buildHistoryKey(keyFields, his), k -> zeros());
                list.set(i, list.get(i).add(his.getBigDecimal("qty")));
            }
        }
        return values;
    }

    /**
     * A new list is built for each key because entries are replaced in place by index.
     */
    private static List<BigDecimal> zeros() {
        List<BigDecimal> list = new ArrayList<>();
        for (int i = 0; i < HIS_PERIODS; i++) {
            list.add(BigDecimal.ZERO);
        }
        return list;
    }

    /**
     * 将版本计划数据中今天以前的日期列数量转为历史数据（同版本同日期的旧历史被替换），失败返回false；flag调用方均传false，未用
     */
    public static boolean movePlanData2HisData(Object fcvrnnumPk, Boolean flag) {
        try {
            // Only columns strictly before today's midnight are moved; today's column stays plan
            // data.
            Date today = DateUtil.getZeroTime(new Date());
            List<DynamicObject> rows = new ArrayList<>();
            List<Date> dates = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load("mds_plandata", "fcvrnnum,entryentity,dateentity",
                    new QFilter[] {new QFilter("fcvrnnum", "=", fcvrnnumPk)})) {
                for (DynamicObject date : bill.getDynamicObjectCollection("dateentity")) {
                    // Date columns without a target date are skipped.
                    if (date.getDate("targetdate") != null && date.getDate("targetdate").before(today)) {
                        dates.add(date.getDate("targetdate"));
                        // Each qualifying column gives one history record per entry row. The
                        // quantity is read from the entry property named by the column's fieldkey.
                        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                            DynamicObject his = BusinessDataServiceHelper.newDynamicObject(HISTORY);
                            his.set("fcvrnnum", fcvrnnumPk);
                            his.set("material", entry.getDynamicObject("material"));
                            his.set("prodorg", entry.getDynamicObject("prodorg"));
                            his.set("targetdate", date.getDate("targetdate"));
                            his.set("qty", entry.getBigDecimal(date.getString("fieldkey")));
                            rows.add(his);
                        }
                    }
                }
            }
            // Removing this version's history for the moved dates first means a rerun replaces
            // records rather than adding a second copy. If there are no past columns, nothing is
            // deleted.
            if (!dates.isEmpty()) {
                DeleteServiceHelper.delete(HISTORY, new QFilter[] {new QFilter("fcvrnnum", "=", fcvrnnumPk),
                        new QFilter("targetdate", "in", dates)});
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            return true;
        } catch (RuntimeException e) {
            // A runtime failure in loading, deleting or saving is logged and reported as false
            // instead of being rethrown.
            log.error("movePlanData2HisData", e);
            return false;
        }
    }
}
