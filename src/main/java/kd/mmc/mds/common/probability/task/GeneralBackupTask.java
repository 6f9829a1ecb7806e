/*
 * Scheduled task that runs one general stock-up calculation for a general set and reports the
 * outcome through feedbackCustomdata as busy, logId or failed. execute refuses to start while a
 * log of the same set is in status B. Otherwise calculate saves a new log in status B and builds
 * plan rows from the set's general plan, filtered by material group. It joins those rows with the
 * results of the newest finished historical usage log and writes plan, target and suggestion child
 * rows under the log id. Step times and counts collect on the in-memory log and are saved only by
 * the final update that sets status C.
 */
package kd.mmc.mds.common.probability.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 通用备货运算：参数setid（通用领取计划参数）、curorg.id。
 * 领取计划：设置的通用领取计划中属于设置物料组的物料；历史领用：最近完成的历史用量运算；
 * 目标物料：有历史领用的计划物料；应急库存：应急条件下目标物料中的长周期物料；建议：目标物料按历史领用数量。
 * 日志状态B运算中、C完成、出错时D（已停止）；同一设置有运算中（B）的日志时回报busy。
 */
public class GeneralBackupTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new HashMap<>();
        // setid is read as text; the same text is parsed to Long for the running filter and passed
        // as the key to calculate.
        String setId = String.valueOf(params.get("setid"));
        QFilter running = new QFilter("generalset", "=", Long.valueOf(setId));
        running.and("calstatus", "=", "B");
        // A B-status log for this set means a run is under way, so the task answers busy and
        // creates nothing.
        if (QueryServiceHelper.exists("mds_generallog", new QFilter[] {running})) {
            data.put("busy", ResManager.loadKDString("该设置的通用备货运算正在进行，请稍后再试。", "GeneralBackupTask_0", "mmc-mds-common"));
            feedbackCustomdata(data);
            return;
        }
        try {
            data.put("logId", calculate(setId));
        } catch (RuntimeException e) {
            data.put("failed", e.getMessage());
            // On failure, every log of this set still in B is set to D, including the one this run
            // saved, because a failing run never reaches C.
            for (DynamicObject log : BusinessDataServiceHelper.load("mds_generallog", "calstatus", new QFilter[] {running})) {
                ProbabilityTaskSupport.setCalStatus(log, "D");
            }
        }
        feedbackCustomdata(data);
    }

    private static Object calculate(String setId) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(setId, "mds_generalset");
        if (set == null) {
            throw new KDBizException(ResManager.loadKDString("通用领取计划参数不存在。", "GeneralBackupTask_1", "mmc-mds-common"));
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mds_generallog");
        // The number comes from the code rule for mds_generallog. The log is saved at once in
        // status B so that concurrent runs see it as busy.
        log.set("number", CodeRuleServiceHelper.getNumber("mds_generallog", log, null));
        log.set("calstatus", "B");
        log.set("generalset", set);
        SaveServiceHelper.save(new DynamicObject[] {log});
        Object logId = log.getPkValue();
        // 领取计划
        Date start = new Date();
        // Group ids come from the multi-select materialgroup. An empty selection lets every plan
        // row with a material through.
        Set<Long> groups = set.getDynamicObjectCollection("materialgroup").stream().map(g -> g.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        DynamicObject plan = set.getDynamicObject("generalplan");
        List<DynamicObject> planRows = new ArrayList<>();
        if (plan != null) {
            // The set's reference is reloaded as a full mds_general to get its entry rows.
            plan = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "mds_general");
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("material") != null && (groups.isEmpty() || groups.contains(row.getLong("materialtype.id")))) {
                    planRows.add(row);
                }
            }
        }
        Map<Long, DynamicObject> uses = new HashMap<>();
        // Only the newest finished (C) usage log, by number descending, is used. Without one, uses
        // stays empty and no target or suggestion rows are written.
        DynamicObjectCollection hisLogs = QueryServiceHelper.query("mds_hisusecalclog", "id",
                new QFilter[] {new QFilter("calstatus", "=", "C")}, "number desc", 1);
        DynamicObject hisLog = hisLogs.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(hisLogs.get(0).get("id"), "mds_hisusecalclog");
        if (hisLog != null) {
            for (DynamicObject result : BusinessDataServiceHelper.load("mds_hisuseresult", "id,material,qty,usecount",
                    new QFilter[] {new QFilter("logid", "=", hisLog.getPkValue())})) {
                // A material that appears in several results keeps the last one loaded.
                uses.put(result.getLong("material.id"), result);
            }
        }
        save("mds_generalplan", logId, planRows, uses);
        step(log, "plan", start, planRows.size(), "plancount");
        // 历史领用
        log.set("hisusecalclog", hisLog);
        // Min and max are taken over the usage counts of all results, not only plan materials.
        // Both are 0 when there are no results.
        log.set("usecountmin", uses.values().stream().map(u -> BigDecimal.valueOf(u.getInt("usecount"))).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO));
        log.set("usecountmax", uses.values().stream().map(u -> BigDecimal.valueOf(u.getInt("usecount"))).max(BigDecimal::compareTo).orElse(BigDecimal.ZERO));
        // 目标物料
        start = new Date();
        // Targets are the plan rows whose material has usage; duplicate plan rows for one material
        // stay duplicates.
        List<DynamicObject> targets = planRows.stream().filter(r -> uses.containsKey(r.getLong("material.id"))).collect(Collectors.toList());
        save("mds_targetmaterial", logId, targets, uses);
        // No count field is passed, so this step records only its times.
        step(log, "target", start, 0, null);
        // 应急库存
        start = new Date();
        // Emergency stock is only counted; no rows are saved for it. The count is 0 when
        // specialcond is off.
        long special = set.getBoolean("specialcond") ? targets.stream().filter(r -> r.getBoolean("islongcyclemater")).count() : 0;
        step(log, "special", start, (int) special, "specialnocount");
        // 备货建议
        start = new Date();
        save("mds_generalsuggest", logId, targets, uses);
        // Suggestions use the same target rows, so stocknocount equals the number of target rows.
        step(log, "sug", start, targets.size(), "stocknocount");
        log.set("calstatus", "C");
        SaveServiceHelper.update(log);
        return logId;
    }

    /** 物料行记入日志的子表，数量取历史领用数量 */
    private static void save(String entity, Object logId, List<DynamicObject> rows, Map<Long, DynamicObject> uses) {
        // Each row's quantity is its material's historical usage quantity, or 0 if the material
        // has none. An empty list saves an empty array.
        List<DynamicObject> logRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject logRow = BusinessDataServiceHelper.newDynamicObject(entity);
            logRow.set("logid", logId);
            logRow.set("material", row.get("material"));
            DynamicObject use = uses.get(row.getLong("material.id"));
            logRow.set("qty", use == null ? BigDecimal.ZERO : use.getBigDecimal("qty"));
            logRows.add(logRow);
        }
        SaveServiceHelper.save(logRows.toArray(new DynamicObject[0]));
    }

    /** 步骤的开始、结束时间和耗时（秒），及其计数 */
    private static void step(DynamicObject log, String prefix, Date start, int count, String countField) {
        Date end = new Date();
        log.set(prefix + "starttime", start);
        log.set(prefix + "endtime", end);
        // Milliseconds divided by 1000 always terminates, so the exact divide works: 1500 ms gives
        // 1.5 seconds.
        log.set(prefix + "sumtime", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(1000)));
        if (countField != null) {
            log.set(countField, count);
        }
    }
}
