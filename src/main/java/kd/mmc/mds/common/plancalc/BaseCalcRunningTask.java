/*
 * Runs one demand-plan calculation as a scheduled task. execute finds or creates the mds_planexec
 * record and calls calculate. calculate works in five logged steps: validate the scheme, collect
 * source materials, optionally cache quotas, run BaseCalcRunTask over the materials in batches
 * into the target version's mds_data, and mark that data. It returns an error text or null, and
 * execute then writes the final status to the record and, for runs started from a scheme, to the
 * scheme. Each step goes through ExecuteForecastCalLogRecorder, which saves the record after every
 * step, and the scheme's modify lock is released whatever the outcome.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.MDSCacheManager;
import kd.mmc.mds.formplugin.basedata.task.BaseCalcRunTask;

/**
 * 需求计划运算任务：参数planexecid（运算记录）或rplancalid（运算方案，新建一条运算记录），caltype，repeat。
 * 校验方案、取来源物料、按配额时加载配额缓存、分批运行BaseCalcRunTask写入目标版本的预测数据，记录执行步骤与状态。
 */
public class BaseCalcRunningTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(BaseCalcRunningTask.class);
    private static final DBRoute PUR = new DBRoute("pur");
    private static final String PROJECT = "mmc-mds-common";
    /**
     * Upper bound on the materials handed to one BaseCalcRunTask: 450 materials run as batches of
     * 200, 200 and 50.
     */
    private static final int BATCH_SIZE = 200;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // A run started for an existing record takes the scheme from that record; otherwise
        // rplancalid names the scheme and a new record is made for this run.
        DynamicObject planexec = params.get("planexecid") == null ? null
                : BusinessDataServiceHelper.loadSingle(params.get("planexecid"), "mds_planexec");
        boolean byScheme = planexec == null;
        Object rplancalId = byScheme ? params.get("rplancalid") : planexec.get("rplancal_id");
        DynamicObject rplancal = rplancalId == null ? null : BusinessDataServiceHelper.loadSingle(rplancalId, "mds_rplancal");
        // Without a record, a missing scheme ends the task with only a log line, since there is no
        // record to hold the error; with a record, validate reports a missing scheme instead.
        if (byScheme && rplancal == null) {
            log.info("BaseCalcRunningTask: rplancal is null");
            return;
        }
        if (byScheme) {
            planexec = newPlanExec(rplancal);
        }
        int caltype = params.get("caltype") == null ? 0 : ((Number) params.get("caltype")).intValue();
        String error = calculate(planexec, rplancal, caltype);
        boolean repeat = Boolean.TRUE.equals(params.get("repeat"));
        // Only a successful run without repeat closes the record; a failed or repeating run goes
        // back to the planned status.
        String status = error == null && !repeat ? CalcuColumns.Billstatus.CLOSE.getCode() : CalcuColumns.Billstatus.PLAN.getCode();
        String calstatus = error == null ? CalcuColumns.CalcStatus.FINISH.getCode() : CalcuColumns.CalcStatus.ERROR.getCode();
        // The record is reloaded, and only status and enable are set on that copy; enable receives
        // the calculation status.
        DynamicObject exec = BusinessDataServiceHelper.loadSingle(planexec.getPkValue(), "mds_planexec");
        exec.set("status", status);
        exec.set("enable", calstatus);
        SaveServiceHelper.update(exec);
        if (byScheme) {
            // Runs started from a scheme also copy both statuses and the error text (null on
            // success) to the scheme.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rplancal.getPkValue(), "mds_rplancal");
            scheme.set("billstatus", status);
            scheme.set("calstatus", calstatus);
            scheme.set("runninglog_tag", error);
            SaveServiceHelper.update(scheme);
        }
    }

    /**
     * Creates and saves the record for a run started from a scheme, numbered by the code rule of
     * mds_planexec and stamped with the current org, user and time.
     */
    private static DynamicObject newPlanExec(DynamicObject rplancal) {
        DynamicObject exec = BusinessDataServiceHelper.newDynamicObject("mds_planexec");
        exec.set("rplancal", rplancal);
        exec.set("createorg", RequestContext.get().getOrgId());
        exec.set("number", CodeRuleServiceHelper.getNumber("mds_planexec", exec, null));
        exec.set("creator", RequestContext.get().getCurrUserId());
        exec.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {exec});
        return exec;
    }

    /**
     * 运算，每一步保存执行日志；返回错误信息，成功时为null
     */
    private String calculate(DynamicObject planexec, DynamicObject rplancal, int caltype) {
        // planexec serves both as the log holder and as the plan passed to createStepLog, so a
        // failed step copies planexec's runninglog into its row.
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(ORM.create(), planexec);
        recorder.initMDSRunLog();
        long startTime = System.currentTimeMillis();
        planexec.set("startdate", startTime);
        long stepTime = startTime;
        int step = 0;
        try {
            String invalid = validate(rplancal);
            // runninglog is set before the failed step is logged, so the row and the record carry
            // the same reason.
            if (invalid != null) {
                planexec.set("runninglog", invalid);
                recorder.createStepLog(++step, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_0", PROJECT), stepTime, planexec, false);
                return invalid;
            }
            recorder.createStepLog(++step, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_0", PROJECT), stepTime, planexec, true);
            // stepTime is reset after each logged step, so each row's time covers only its own
            // step.
            stepTime = System.currentTimeMillis();
            Map<String, Object> calcParams = new HashMap<>();
            Set<String> materials = sources(rplancal, calcParams);
            recorder.createStepLog(++step, String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s", "BaseCalcRunningTask_1", PROJECT),
                    materials.size()), stepTime, planexec, true);
            stepTime = System.currentTimeMillis();
            boolean isquota = rplancal.getBoolean("isquota");
            // calcParams is filled with INTYPE, RATS and SOURCES (from sources), ISQUOTA here, and
            // DVR and DESTVRDS below, all before any batch runs.
            calcParams.put("ISQUOTA", isquota);
            recorder.createStepLog(++step, isquota ? String.format(ResManager.loadKDString("加载配额数据，有配额的物料数量：%s", "BaseCalcRunningTask_2",
                    PROJECT), loadQuotas(materials)) : ResManager.loadKDString("不按配额拆分。", "BaseCalcRunningTask_3", PROJECT), stepTime, planexec, true);
            stepTime = System.currentTimeMillis();
            // destData may delete the target's detail rows, so it runs only after validation and
            // source collection have passed.
            DynamicObject dest = destData(rplancal);
            calcParams.put("DVR", rplancal.getDynamicObject("predversion"));
            calcParams.put("DESTVRDS", dest);
            List<String> all = new ArrayList<>(materials);
            for (int i = 0; i < all.size(); i += BATCH_SIZE) {
                // Each batch gets its own copy of a subList window; a failure in any batch stops
                // the loop and is handled by the catch below.
                new BaseCalcRunTask(new ArrayList<>(all.subList(i, Math.min(i + BATCH_SIZE, all.size()))), calcParams, rplancal, caltype).call();
            }
            DynamicObject row = (DynamicObject) recorder.createStepLog(++step, ResManager.loadKDString("将来源单据计算结果写入目标单据。",
                    "BaseCalcRunningTask_4", PROJECT), stepTime, planexec, true);
            // The processed count is set on the returned row and saved with the record; 450
            // materials show as 450/450.
            row.set("entryprocessdata", all.size() + "/" + all.size());
            SaveServiceHelper.update(planexec);
            stepTime = System.currentTimeMillis();
            // The target data is left in billstatus A with a new modify time once all batches are
            // written.
            dest.set("billstatus", "A");
            dest.set("modifytime", new Date());
            SaveServiceHelper.update(dest);
            recorder.createStepLog(++step, ResManager.loadKDString("更新目标单据状态。", "BaseCalcRunningTask_5", PROJECT), stepTime, planexec, true);
            return null;
        } catch (Exception e) {
            log.error("BaseCalcRunningTask: calculate error", e);
            String message = String.valueOf(e.getMessage());
            // The message is cut to its first 200 characters; a null message is stored as the text
            // null.
            planexec.set("runninglog", message.length() > 200 ? message.substring(0, 200) : message);
            recorder.createStepLog(++step, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "BaseCalcRunningTask_6", PROJECT), stepTime, planexec, false);
            return planexec.getString("runninglog");
        } finally {
            // rplancal is null when an existing record has no scheme, which is why the release is
            // guarded.
            if (rplancal != null) {
                CalcuColumns.releaseLock("mds_rplancal", "modify", String.valueOf(rplancal.getPkValue()));
            }
            long endTime = System.currentTimeMillis();
            planexec.set("enddate", endTime);
            planexec.set("summin", (endTime - startTime) / 1000f);
            // Progress is the count of logged steps out of five: failing at the second step gives
            // 40, and a full run gives 100.
            planexec.set("calculatepro", step * 100 / 5);
            SaveServiceHelper.update(planexec);
        }
    }

    /**
     * Checks, in order: scheme present, scheme not disabled, source set, target version present,
     * and version enabled with status C. The first failure's message is returned, otherwise null.
     */
    private static String validate(DynamicObject rplancal) {
        if (rplancal == null) {
            return ResManager.loadKDString("需求计划方案为空，请确认。", "BaseCalcRunningTask_7", PROJECT);
        }
        if ("0".equals(rplancal.getString("enable"))) {
            return String.format(ResManager.loadKDString("需求计划方案：%s已被禁用。", "BaseCalcRunningTask_8", PROJECT), rplancal.getString("billno"));
        }
        if (rplancal.getDynamicObject("sourcename") == null) {
            return ResManager.loadKDString("来源为空，请确认。", "BaseCalcRunningTask_9", PROJECT);
        }
        DynamicObject dest = rplancal.getDynamicObject("predversion");
        if (dest == null) {
            return ResManager.loadKDString("目标版本为空，请确认。", "BaseCalcRunningTask_10", PROJECT);
        }
        if ("0".equals(dest.getString("enable")) || !"C".equals(dest.getString("status"))) {
            return String.format(ResManager.loadKDString("版本：%s未提交或已被禁用。", "BaseCalcRunningTask_11", PROJECT), dest.getString("name"));
        }
        return null;
    }

    /**
     * 来源（SOURCES、INTYPE、RATS）及其物料：版本或计划关联关系取各版本预测数据，冲减定义取冲减报告
     */
    private static Set<String> sources(DynamicObject rplancal, Map<String, Object> calcParams) {
        // Returns the source materials and fills INTYPE, RATS and SOURCES; RATS stays empty for a
        // setoff source.
        String sourcetype = rplancal.getString("sourcetype");
        DynamicObject source = rplancal.getDynamicObject("sourcename");
        calcParams.put("INTYPE", sourcetype);
        Map<Long, BigDecimal> relations = new HashMap<>();
        calcParams.put("RATS", relations);
        if ("mds_setoffsetting".equals(sourcetype)) {
            DynamicObject setoffver = rplancal.getDynamicObject("setoffverid");
            // SOURCES holds the setting id and the setoff version id, which is null when no
            // version is chosen; in that case the query binds only the setting id.
            Object[] sources = {source.getPkValue(), setoffver == null ? null : setoffver.getPkValue()};
            calcParams.put("SOURCES", sources);
            return materials("select distinct fmaterialid from t_mds_fnreport where fsetid = ?" + (setoffver == null ? "" : " and fsetoffverid = ?"),
                    setoffver == null ? new Object[] {sources[0]} : sources);
        }
        if ("mds_corl".equals(sourcetype)) {
            for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
                // propt is a percentage: 25 becomes 0.2500000000 after dividing by 100 at scale 10
                // with half-up rounding. Entries without a source version are skipped.
                if (entry.getDynamicObject("srcvrnnum") != null) {
                    relations.put((Long) entry.getDynamicObject("srcvrnnum").getPkValue(),
                            entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                }
            }
        } else {
            // Any other source type is a single version that takes the whole quantity, with ratio
            // 1.
            relations.put((Long) source.getPkValue(), BigDecimal.ONE);
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_data", "id, fcvrnnum, billstatus",
                new QFilter[] {new QFilter("fcvrnnum", "in", new ArrayList<>(relations.keySet()))});
        Object[] sources = new Object[datas.length];
        for (int i = 0; i < datas.length; i++) {
            // With billstatuscheckbox on, a source mds_data in status A aborts the whole run with
            // that version's number.
            if (rplancal.getBoolean("billstatuscheckbox") && "A".equals(datas[i].getString("billstatus"))) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("来源数据：%s为待确认状态，请检查。", "BaseCalcRunningTask_12",
                        PROJECT), datas[i].getDynamicObject("fcvrnnum").getString("number")));
            }
            sources[i] = datas[i].getPkValue();
        }
        calcParams.put("SOURCES", sources);
        // With no source data the query is skipped, which also keeps an empty in list out of the
        // SQL.
        return sources.length == 0 ? new LinkedHashSet<>() : materials("select distinct fmaterialid from t_mds_fcdatadtlent where fid in ("
                + String.join(",", Collections.nCopies(sources.length, "?")) + ")", sources);
    }

    private static Set<String> materials(String sql, Object[] params) {
        Set<String> materials = new LinkedHashSet<>();
        DataSet rows = DB.queryDataSet("BaseCalcRunningTask", PUR, sql, params);
        for (Row row : rows) {
            materials.add(row.getString("fmaterialid"));
        }
        rows.close();
        return materials;
    }

    /**
     * 生效的配额（已审核、启用）按物料放入缓存basecalcrun_quota：EFFECTDATE、LOSEDATE、QUOTATYPE、QUOTAMOD（占比）、ALLOCATEORG
     */
    private static int loadQuotas(Set<String> materials) {
        // Material ids are parsed back to Long for the filter; a non-numeric id throws and fails
        // the run.
        List<Long> ids = new ArrayList<>();
        materials.forEach(m -> ids.add(Long.valueOf(m)));
        Map<String, JSONArray> quotas = new HashMap<>();
        QFilter filter = new QFilter("material", "in", ids).and("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject quota : BusinessDataServiceHelper.load("mds_quotadata", "id, material, quotatype, effectDate, loseDate, entryentity",
                new QFilter[] {filter})) {
            // Quotas are grouped by material, and each allocation row becomes one item: a quota
            // with rows of 60 and 40 gives two items with QUOTAMOD 0.6 and 0.4 at scale 10.
            JSONArray items = quotas.computeIfAbsent(String.valueOf(quota.getDynamicObject("material").getPkValue()), k -> new JSONArray());
            for (DynamicObject entry : quota.getDynamicObjectCollection("entryentity")) {
                JSONObject item = new JSONObject();
                // A missing effective date becomes 0 and a missing lose date becomes
                // Long.MAX_VALUE, leaving the item open on that side.
                item.put("EFFECTDATE", quota.getDate("effectDate") == null ? 0L : quota.getDate("effectDate").getTime());
                item.put("LOSEDATE", quota.getDate("loseDate") == null ? Long.MAX_VALUE : quota.getDate("loseDate").getTime());
                item.put("QUOTATYPE", quota.getString("quotatype"));
                item.put("QUOTAMOD", entry.getBigDecimal("quotamod").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                item.put("ALLOCATEORG", entry.getDynamicObject("allocateorg").getPkValue());
                items.add(item);
            }
        }
        // Every source material gets a cache write, with null for a material without quotas.
        for (String material : materials) {
            JSONArray items = quotas.get(material);
            MDSCacheManager.getInst().putData("basecalcrun_quota", material, items == null ? null : items.toJSONString());
        }
        // Returns how many materials have at least one quota, not the number of items.
        return quotas.size();
    }

    /**
     * 目标版本的预测数据，没有时新建；变更方式为0时先清空其明细
     */
    private static DynamicObject destData(DynamicObject rplancal) {
        // When changeway is "0", the existing target's detail rows are removed with direct SQL
        // before any batch writes; a new target is saved at once so it has a primary key.
        DynamicObject predversion = rplancal.getDynamicObject("predversion");
        DynamicObject dest = BusinessDataServiceHelper.loadSingle("mds_data", "id, fcvrnnum, billno, billstatus, modifytime",
                new QFilter[] {new QFilter("fcvrnnum", "=", predversion.getPkValue())});
        if (dest == null) {
            dest = BusinessDataServiceHelper.newDynamicObject("mds_data");
            dest.set("fcvrnnum", predversion);
            dest.set("billno", predversion.getString("number"));
            dest.set("billstatus", "A");
            dest.set("enablestatus", "A");
            dest.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {dest});
        } else if ("0".equals(rplancal.getString("changeway"))) {
            DB.execute(PUR, "delete from t_mds_fcdatadtlent where fid = ?", new Object[] {dest.getPkValue()});
        }
        return dest;
    }
}
