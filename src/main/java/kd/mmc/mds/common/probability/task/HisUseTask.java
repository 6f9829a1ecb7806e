/*
 * Scheduled task that runs the historical usage calculation for one set and reports busy, logId or
 * failed through feedbackCustomdata. execute uses the same busy check and failure handling as the
 * general stock-up task, but on mds_hisusecalclog. calculate saves a log in status B and turns
 * every unassigned mds_samplerecord row into a detail row. It also accumulates one result per
 * material, then saves the details and results and sets the log to C. GeneralBackupTask reads the
 * results of the newest C log.
 */
package kd.mmc.mds.common.probability.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
 * 历史用量运算：参数setid（历史用量运算设置）、curorg.id。历史使用数据（mds_samplerecord中未挂日志的行）逐行记入明细，
 * 按物料汇总数量和使用次数记入结果；日志状态B运算中、C完成、出错时D（已停止）；同一设置有运算中（B）的日志时回报busy。
 */
public class HisUseTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new HashMap<>();
        String setId = String.valueOf(params.get("setid"));
        QFilter running = new QFilter("hisuseset", "=", Long.valueOf(setId));
        running.and("calstatus", "=", "B");
        // An existing B-status log for this set means a run is under way, so the task answers busy
        // without creating a log.
        if (QueryServiceHelper.exists("mds_hisusecalclog", new QFilter[] {running})) {
            data.put("busy", ResManager.loadKDString("该设置的历史用量运算正在进行，请稍后再试。", "HisUseTask_0", "mmc-mds-common"));
            feedbackCustomdata(data);
            return;
        }
        try {
            data.put("logId", calculate(setId, params.get("curorg.id")));
        } catch (RuntimeException e) {
            data.put("failed", e.getMessage());
            // On failure, every log of the set still in B is set to D, including the one this run
            // saved.
            for (DynamicObject log : BusinessDataServiceHelper.load("mds_hisusecalclog", "calstatus", new QFilter[] {running})) {
                ProbabilityTaskSupport.setCalStatus(log, "D");
            }
        }
        feedbackCustomdata(data);
    }

    private static Object calculate(String setId, Object orgId) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(setId, "mds_hisuseset");
        if (set == null) {
            throw new KDBizException(ResManager.loadKDString("历史用量运算设置不存在。", "HisUseTask_1", "mmc-mds-common"));
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mds_hisusecalclog");
        log.set("number", CodeRuleServiceHelper.getNumber("mds_hisusecalclog", log, null));
        log.set("calstatus", "B");
        log.set("hisuseset", set);
        // org is stored exactly as passed in the curorg.id parameter.
        log.set("org", orgId);
        SaveServiceHelper.save(new DynamicObject[] {log});
        List<DynamicObject> details = new ArrayList<>();
        Map<Object, DynamicObject> results = new LinkedHashMap<>();
        // Only rows with logid 0 are read. This method does not change their logid, so each run
        // reads the same unassigned rows again.
        for (DynamicObject record : BusinessDataServiceHelper.load("mds_samplerecord", "id,material,qty",
                new QFilter[] {new QFilter("logid", "=", 0L)})) {
            // A null quantity counts as zero, both in the detail row and in the material's sum.
            BigDecimal qty = record.getBigDecimal("qty") == null ? BigDecimal.ZERO : record.getBigDecimal("qty");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mds_hisusedetail");
            detail.set("logid", log);
            detail.set("material", record.get("material"));
            detail.set("qty", qty);
            details.add(detail);
            // One result object per material id, taking the material reference from that
            // material's first record. Each record adds its quantity and one use, so records of 2,
            // 5 and null add 7 to qty and 3 to usecount.
            DynamicObject result = results.computeIfAbsent(record.getLong("material.id"), k -> {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("mds_hisuseresult");
                r.set("logid", log);
                r.set("material", record.get("material"));
                r.set("qty", BigDecimal.ZERO);
                return r;
            });
            result.set("qty", result.getBigDecimal("qty").add(qty));
            result.set("usecount", result.getInt("usecount") + 1);
        }
        // Details are saved before results. A failure after this point leaves the log in B, which
        // execute then sets to D.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
        log.set("calstatus", "C");
        SaveServiceHelper.update(log);
        return log.getPkValue();
    }
}
