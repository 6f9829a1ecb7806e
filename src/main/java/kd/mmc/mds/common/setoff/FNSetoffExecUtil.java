/*
 * Runs forecast setoff in two phases. exec saves a new log with status B and dispatches a
 * SetoffTask job that carries the log id. The job calls run, which gathers the distinct settings
 * of the listed tools and calls setoff on each one. After each setting, run reloads the log so it
 * sees a C status that SetOffCommonUtil.stoptask may have written. setoff uses versionQty to build
 * material@day totals, then rewrites the report rows and their backups for that setting.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSCreatePlanTask;

/**
 * 预测冲减：冲减工具所列冲减定义逐个执行。每个供给版本（entryentityg.providersetid）的预测数量，按同一物料、同一日期被各销售版本
 * （entryentitys.salesetid）的数量合计冲减，至多冲完预测。结果替换该定义在t_mds_fnreport的行：预测行（fforecastqty预测数、
 * fsetoffqty为0、fexecqty冲减后剩余数）与冲减行（fsetoffqty冲减数，其余为0），fsetoffverid为供给版本；并按日志备份到mds_fnreportbk。
 * 冲减日志execstat：A完成、B执行中、C终止。
 */
public class FNSetoffExecUtil {
    /**
     * Shared with SetOffCommonUtil.stoptask, which loads the same log entity to mark it
     * terminated.
     */
    static final String LOG = "mds_setofflog";
    /**
     * All raw SQL here (delete, batch insert and the quantity query) goes through this route.
     */
    private static final DBRoute ROUTE = new DBRoute("pur");
    private static final String PROJECT = "mmc-mds-common";

    /**
     * 新建冲减日志，后台冲减所选冲减工具
     */
    public static void exec(List<Long> setoffToolIds, IFormView view) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        // The code rule number is taken before the save, so the first save already carries it.
        log.set("number", CodeRuleServiceHelper.getNumber(LOG, log, null));
        log.set("execstat", "B");
        log.set("calculatepro", 0);
        for (Long id : setoffToolIds) {
            log.getDynamicObjectCollection("setofftoolentry").addNew().set("setoffid", id);
        }
        // The log must be stored before dispatch, because run loads it by id and returns early
        // when it finds nothing.
        SaveServiceHelper.save(new DynamicObject[] {log});
        exec(log);
        if (view != null) {
            view.showSuccessNotification(ResManager.loadKDString("冲减任务分发成功，冲减日志：%s。", "FNSetoffExecUtil_0", PROJECT,
                    log.getString("number")));
        }
    }

    /**
     * 后台执行冲减日志所列冲减工具
     */
    public static void exec(DynamicObject setofflog) {
        Map<String, Object> params = new HashMap<>();
        params.put(SetoffTask.PARAM_ID, setofflog.getPkValue());
        // The job number is "setoffjob-" plus a millisecond timestamp, and the only parameter is
        // the log id under SetoffTask.PARAM_ID.
        JobClient.dispatch(MDSCreatePlanTask.jobInfo(SetoffTask.class.getName(), "setoffjob-" + SetOffCommonUtil.getDateString(),
                ResManager.loadKDString("预测冲减任务", "FNSetoffExecUtil_1", PROJECT), params));
    }

    /**
     * 执行冲减，每个冲减定义后保存进度与日志；日志被终止（execstat为C）则停止
     */
    static void run(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG);
        // A missing log, or one already terminated, is skipped before any start date, backup
        // delete or log entry is written.
        if (log == null || "C".equals(log.getString("execstat"))) {
            return;
        }
        Date start = new Date();
        // The linked set removes settings that several tools share, so each runs once, in
        // first-seen order.
        Set<Object> settings = new LinkedHashSet<>();
        for (DynamicObject row : log.getDynamicObjectCollection("setofftoolentry")) {
            DynamicObject tool = row.getDynamicObject("setoffid");
            tool = tool == null ? null : BusinessDataServiceHelper.loadSingle(tool.getPkValue(), "mds_setofftool");
            for (DynamicObject entry : tool == null ? new ArrayList<DynamicObject>() : tool.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("setoffsetting") != null) {
                    settings.add(entry.getDynamicObject("setoffsetting").getPkValue());
                }
            }
        }
        // Backups left by an earlier run of the same log are removed first, so a rerun replaces
        // them instead of adding to them.
        DeleteServiceHelper.delete("mds_fnreportbk", new QFilter[] {new QFilter("setofflogid", "=", logId)});
        log.set("startdate", start);
        addLog(log, ResManager.loadKDString("冲减开始执行。", "FNSetoffExecUtil_2", PROJECT));
        int done = 0;
        // Saving here makes the start date and the first log line visible before the first,
        // possibly long, setting runs.
        SaveServiceHelper.save(new DynamicObject[] {log});
        for (Object setId : settings) {
            DynamicObject setting = BusinessDataServiceHelper.loadSingle(setId, "mds_setoffsetting");
            BigDecimal qty = setoff(setting, logId);
            // The log is reloaded rather than reused. This picks up a C status written meanwhile,
            // and saving the old object would overwrite that status.
            log = BusinessDataServiceHelper.loadSingle(logId, LOG);
            // Integer progress: with 3 settings the values are 33, 66 and then 100. With no
            // settings the loop never runs, so there is no division by zero.
            log.set("calculatepro", ++done * 100 / settings.size());
            addLog(log, ResManager.loadKDString("冲减定义%s完成，冲减数量%s。", "FNSetoffExecUtil_3", PROJECT,
                    setting.getString("number"), qty.stripTrailingZeros().toPlainString()));
            SaveServiceHelper.save(new DynamicObject[] {log});
            // Stopping is checked only after a setting has finished and been saved. A setting that
            // is already running always completes.
            if ("C".equals(log.getString("execstat"))) {
                break;
            }
        }
        if ("C".equals(log.getString("execstat"))) {
            addLog(log, ResManager.loadKDString("冲减已终止。", "FNSetoffExecUtil_4", PROJECT));
            SaveServiceHelper.save(new DynamicObject[] {log});
            return;
        }
        Date end = new Date();
        log.set("enddate", end);
        // The elapsed milliseconds are converted to minutes with 2 decimals, half-up: 90000 ms
        // gives 1.50.
        log.set("summin", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(60000), 2, RoundingMode.HALF_UP));
        log.set("calculatepro", 100);
        log.set("execstat", "A");
        addLog(log, ResManager.loadKDString("冲减执行完成。", "FNSetoffExecUtil_5", PROJECT));
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 执行一个冲减定义，替换其结果行，返回冲减数量合计
     */
    private static BigDecimal setoff(DynamicObject setting, Long logId) {
        Object setId = setting.getPkValue();
        // All earlier report rows of this setting are deleted, so its results are replaced and
        // never accumulated.
        DB.execute(ROUTE, "delete from t_mds_fnreport where fsetid = ?", new Object[] {setId});
        Map<String, BigDecimal> sold = new HashMap<>();
        for (DynamicObject sale : setting.getDynamicObjectCollection("entryentitys")) {
            if (sale.getDynamicObject("salesetid") != null) {
                // Totals from several sales versions are added per key. For example, 4 and 3 for
                // the same material and day give 7.
                versionQty(sale.getDynamicObject("salesetid").getPkValue()).forEach((k, v) -> sold.merge(k, v, BigDecimal::add));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject supply : setting.getDynamicObjectCollection("entryentityg")) {
            DynamicObject version = supply.getDynamicObject("providersetid");
            if (version == null) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> fc : versionQty(version.getPkValue()).entrySet()) {
                // The offset is the forecast capped by the sold total and floored at zero.
                // Forecast 10 with sold 4 gives off 4 and exec 6. Sold 15 gives off 10 and exec 0.
                // A negative value on either side gives 0. sold is never reduced, so each supply
                // version is offset against the full sales total.
                BigDecimal off = fc.getValue().min(sold.getOrDefault(fc.getKey(), BigDecimal.ZERO)).max(BigDecimal.ZERO);
                // A forecast row is written for every key, even when nothing is offset.
                rows.add(row(setId, version.getPkValue(), fc.getKey(), fc.getValue().subtract(off), BigDecimal.ZERO, fc.getValue()));
                // A setoff row is added only for a positive offset, and only those offsets count
                // toward the returned total.
                if (off.signum() > 0) {
                    rows.add(row(setId, version.getPkValue(), fc.getKey(), BigDecimal.ZERO, off, BigDecimal.ZERO));
                    total = total.add(off);
                }
            }
        }
        DB.executeBatch(ROUTE, "insert into t_mds_fnreport (fsetid, fsetoffverid, fmaterialid, ffordate, fexecqty, fsetoffqty, "
                + "fforecastqty) values (?, ?, ?, ?, ?, ?, ?)", rows);
        List<DynamicObject> backups = new ArrayList<>();
        // Array positions follow row(): 1 version, 2 material, 3 date, 4 exec, 5 setoff, 6
        // forecast.
        for (Object[] row : rows) {
            DynamicObject bk = BusinessDataServiceHelper.newDynamicObject("mds_fnreportbk");
            bk.set("setofflogid", logId);
            bk.set("setid", setId);
            bk.set("setoffverid", row[1]);
            bk.set("material", row[2]);
            bk.set("fordate", row[3]);
            bk.set("execqty", row[4]);
            bk.set("setoffqty", row[5]);
            bk.set("forecastqty", row[6]);
            backups.add(bk);
        }
        SaveServiceHelper.save(backups.toArray(new DynamicObject[0]));
        return total;
    }

    /**
     * Splits a key such as "123@456" into material id 123 and a Date of 456 epoch milliseconds.
     * The array order matches the insert's column order.
     */
    private static Object[] row(Object setId, Object versionId, String key, BigDecimal exec, BigDecimal off, BigDecimal forecast) {
        String[] parts = key.split("@");
        return new Object[] {setId, versionId, Long.valueOf(parts[0]), new Date(Long.parseLong(parts[1])), exec, off, forecast};
    }

    /**
     * 版本的预测数量，按"物料@日期"合计
     */
    private static Map<String, BigDecimal> versionQty(Object versionId) {
        // The TreeMap orders keys by string comparison, which fixes the order in which rows are
        // inserted.
        Map<String, BigDecimal> qty = new TreeMap<>();
        DataSet ds = DB.queryDataSet("setoffVersionQty", ROUTE, "select d.fmaterialid, d.fdatenode, d.ffcqty from t_mds_fcdatadtlent d "
                + "inner join t_mds_fcdata h on d.fid = h.fid where h.ffcvrnnum = ?", new Object[] {versionId});
        try {
            for (Row r : ds) {
                // Detail lines with no date or no quantity are ignored.
                if (r.getDate("fdatenode") != null && r.getBigDecimal("ffcqty") != null) {
                    // Dates are cut to the start of the day, so several lines for one material on
                    // one day merge into a single total.
                    qty.merge(r.getLong("fmaterialid") + "@" + DateUtil.getZeroTime(r.getDate("fdatenode")).getTime(),
                            r.getBigDecimal("ffcqty"), BigDecimal::add);
                }
            }
        } finally {
            // The DataSet is closed in finally, so it is released even when reading a row fails.
            ds.close();
        }
        return qty;
    }

    /**
     * Only appends in memory; the caller must save the log for the entry to persist.
     */
    private static void addLog(DynamicObject log, String text) {
        DynamicObject row = log.getDynamicObjectCollection("logentry").addNew();
        row.set("logtime", new Date());
        row.set("loginfo", text);
    }
}
