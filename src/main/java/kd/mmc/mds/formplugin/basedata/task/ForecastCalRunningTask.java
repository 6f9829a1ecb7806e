/*
 * Runs one scheduled forecast calculation for a calculation plan and records the outcome on a
 * scheme record. execute loads the plan and the scheme, then picks a path from the
 * forecastlocalmodel system setting: CalculateDataSetHandler does the whole calculation, or the
 * collected material ids go to ForecastCalRunTask in batches of 200. Both paths first run
 * validateData. It checks the plan, its target version and its source (a version or a relation
 * record), and fills a params map plus the materialsSet and logs fields that later steps read.
 * Each path numbers its step logs through a recorder, releases the plan's modify lock in a finally
 * block, saves timing on the scheme, and ends by creating a sync log and converting the target
 * version's data.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/** 
 * 预测计算任务类
 * 
 */
public class ForecastCalRunningTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ForecastCalRunningTask.class);
    /**
     * Route for the pur database, used by the raw SQL on t_mds_fcdatadtlent in this class.
     */
    private static final DBRoute pur = new DBRoute("pur");
    /**
     * Material ids from source data records that pass the version checks, added by
     * validateMaterials. startCalculate batches over it and its size goes into a step log. Nothing
     * in this class clears it.
     */
    private final Set<String> materialsSet = new HashSet<>(256);
    /**
     * Field on the plan that holds the latest error or warning text; each set replaces the
     * previous text.
     */
    private static final String CO_RUNNINGLOG = "runninglog";
    /**
     * Names of source versions that have no data record, at most 20, added by validateVrds. When
     * the list is not empty it is written to the plan's running log before the calculation starts.
     */
    private final List<String> logs = new ArrayList<>(16);

    /** 
     * 预测计算
     * 
     * @param requestContext
     * @param params
     * @throws KDException 
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // params must carry calplanid and schemeid. A missing plan or scheme ends the run with
        // only a log line, and nothing is saved.
        Object calplanid = params.get("calplanid");
        DynamicObject forecastcalplan = BusinessDataServiceHelper.loadSingle(calplanid, "mds_forecastcalplan");
        if (forecastcalplan == null) {
            log.info("ForecastCalRunningTask: forecastcalplan is null");
            return;
        }
        Object schemeid = params.get("schemeid");
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if (forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return;
        }
        try {
            // The setting defaults to "true" when absent, so the AlgoX path runs unless the
            // setting holds some other value.
            if ("true".equals(MDSUtils.getMdsSysConfig("forecastlocalmodel", "true"))) {
                boolean result = calculatingByAlgoX(forecastcalplan, schemeid);
                // Reloaded so that the status change is applied on top of the timing and step logs
                // the calculation method saved through its own copy of the scheme.
                forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
                if (result) {
                    // getStatus unboxes params' repeat value. A missing value throws here and is
                    // handled by the catch block below.
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                } else {
                    // A false result comes from a failed validation or batch step that did not
                    // throw. It returns the scheme to the plan status with an error calc status.
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }
            } else {
                boolean result = calculating(forecastcalplan, schemeid);
                forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
                if (result) {
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                } else {
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }
            }
            SaveServiceHelper.update(forecastcal);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:error....", e);
            forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
            StackTraceElement[] errorSTArray = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            for (StackTraceElement errorST : errorSTArray) {
                if (errorST != null) {
                    sb.append(errorST).append("\r\n");
                }
            }
            DynamicObjectCollection logEntries = forecastcal.getDynamicObjectCollection("execlogeentry");
            ORM orm = ORM.create();
            DynamicObject entryLogInfo = orm.newDynamicObject("mds_forecastcal.execlogeentry");
            // The new entry is always numbered 1 and is appended after any existing execlogeentry
            // rows.
            entryLogInfo.set("seq", String.valueOf(1));
            entryLogInfo.set("entrystepseq", String.valueOf(1));
            // Text of 255 characters or more is cut to its first 200. For example, a 300-character
            // trace keeps 200 characters, while a 254-character trace is stored whole.
            if (sb.toString().length() >= 255) {
                entryLogInfo.set("entrydetailmsg", sb.toString().substring(0, 200));
            } else {
                entryLogInfo.set("entrydetailmsg", sb.toString());
            }
            logEntries.add(entryLogInfo);
            forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
            forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
            SaveServiceHelper.update(forecastcal);
        }
    }

    // 如果版本数据ID不存在，补全
    private void getMdsDataPredversion(DynamicObject dynamicObject) {
        // Callers must have checked that predversion is set. The data record is looked up by the
        // version's primary key. When none exists, a record is created with billstatus A and
        // billno equal to the version number, and org, creator and modifier are copied from the
        // plan. An existing record is left as it is.
        DynamicObject predversion = (DynamicObject)dynamicObject.get("predversion");
        QFilter filter = new QFilter("fcvrnnum", "=", predversion.getPkValue());
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data", sql, new QFilter[]{filter});
        if (mdsDataPre == null) {
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "A");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org", dynamicObject.get("org"));
            pred.set("creator", dynamicObject.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", dynamicObject.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});
        }
    }

    // 计算
    private boolean calculatingByAlgoX(final DynamicObject forecastcalplan, Object schemeid) {
        if (forecastcalplan == null) {
            return false;
        }
        log.info("ForecastCalRunningTask: calculating start...");
        // Loads its own copy of the scheme. The recorder writes step logs against this copy, and
        // the finally block saves the timing on it.
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if (forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm, forecastcal);
        recorder.initMDSRunLog();
        // Numbers the step logs. Each createStepLog call increments it first, so the steps are
        // numbered 1, 2, 3 and so on.
        Integer index = 0;
        long startTime = System.currentTimeMillis();
        // startdate and enddate receive epoch milliseconds from System.currentTimeMillis.
        forecastcal.set("startdate", startTime);
        final Map<String, Object> params = new HashMap<>();
        // Marks when the current step started and is passed to each step log. It is reset before
        // each timed step.
        long currentTime = System.currentTimeMillis();
        boolean result = true;
        try {
            // validateData fills params, materialsSet and logs. On failure it has already written
            // the reason to the plan's running log, so only a failed step is recorded here.
            result = validateData(forecastcalplan, params);
            if (!result) {
                recorder.createStepLog(index = index + 1,
                    ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin"), currentTime,
                    forecastcalplan, result);
                return false;
            }
            if (!logs.isEmpty()) {
                forecastcalplan.set(CO_RUNNINGLOG,
                    logs.toString().concat(ResManager.loadKDString("：版本数据为空。", "ForecastCalRunningTask_1", "mmc-mds-formplugin")));
            }
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin"), currentTime, forecastcalplan,
                true);
            // The count reflects materialsSet as filled while validating the source versions.
            recorder.createStepLog(index = index + 1,
                String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s", "ForecastCalRunningTask_24", "mmc-mds-formplugin"), materialsSet.size()),
                currentTime, forecastcalplan, true);
            // 如果版本数据ID不存在，补全
            getMdsDataPredversion(forecastcalplan);
            currentTime = System.currentTimeMillis();
            log.info("ForecastCalRunningAlgoXTask:计算开始：" + currentTime);
            String changeWay = forecastcalplan.getString("changeway");
            // The whole calculation runs in CalculateDataSetHandler from the plan's primary key
            // and entity name. params and materialsSet are not passed to it.
            CalculateDataSetHandler.calculate(forecastcalplan.getPkValue(), "mds_forecastcalplan", changeWay, false);
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("将来源单据计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData同步开始时间：%s", currentTime));
            syncDataToNewPlan(forecastcalplan);
            // Both sync log lines print the time captured before the sync started.
            log.info(String.format("ForecastCalRunningTask->sycnData同步结束时间：%s", currentTime));
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, true);
        } catch (Exception e) {
            // The running-log text uses the same 255/200 cut as execute, and a null message is
            // stored as null. The exception is then rethrown, so execute records the stack trace
            // and marks the scheme as failed.
            log.error("ForecastCalRunningTask:calculateException....", e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            } else {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage());
            }
            result = false;
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, result);
            throw e;
        } finally {
            // Runs after success, an early return or an exception alike: it frees the plan's
            // modify lock and saves the elapsed time. For example, a start of 1000 ms and an end
            // of 3500 ms give summin 2.5, in seconds.
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - startTime) / 1000f;
            forecastcal.set("enddate", endtime);
            forecastcal.set("summin", seconds);
            SaveServiceHelper.update(forecastcal);
        }
        log.info("ForecastCalRunningTask: calculating end...");
        return result;
    }

    // 计算
    private boolean calculating(final DynamicObject forecastcalplan, Object schemeid) {
        if (forecastcalplan == null) {
            return false;
        }
        log.info("ForecastCalRunningTask: calculating start...");
        // Same flow as calculatingByAlgoX, but the calculation runs in batches here, followed by a
        // date-node column check.
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if (forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm, forecastcal);
        recorder.initMDSRunLog();
        Integer index = 0;
        long startTime = System.currentTimeMillis();
        forecastcal.set("startdate", startTime);
        Map<String, Object> params = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        try {
            // Fills params with pre, source, pkList and, for relation sources, relations.
            // startCalculate later adds preData, and the batch tasks receive the same map.
            boolean validateResult = validateData(forecastcalplan, params);
            if (!validateResult) {
                recorder.createStepLog(index = index + 1,
                    ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin"), currentTime,
                    forecastcalplan, false);
                return false;
            }
            if (!logs.isEmpty()) {
                forecastcalplan.set(CO_RUNNINGLOG,
                    logs.toString().concat(ResManager.loadKDString("：版本数据为空。", "ForecastCalRunningTask_1", "mmc-mds-formplugin")));
            }
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin"), currentTime, forecastcalplan,
                true);
            recorder.createStepLog(index = index + 1,
                String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s", "ForecastCalRunningTask_24", "mmc-mds-formplugin"), materialsSet.size()),
                currentTime, forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            // A false return means the target version was missing or a batch threw. In both cases
            // the reason is already in the plan's running log.
            boolean result = startCalculate(forecastcalplan, params);
            if (!result) {
                recorder.createStepLog(index = index + 1,
                    ResManager.loadKDString("将来源单据计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin"), currentTime,
                    forecastcalplan, false);
                return false;
            }
            // Counts the distinct date nodes in the target data's detail rows, grouped by week
            // start for versions with cytype 1. More than 150 throws, and the catch below logs and
            // rethrows it. Exactly 150 passes.
            int columnSize = getDateNodeColumn(params);
            if (columnSize > 150) {
                throw new KDBizException(ResManager.loadKDString("分录时间节点大于150列。", "ForecastCalRunningTask_6", "mmc-mds-formplugin"));
            }
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("将来源单据计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, true);
            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData start：%s", currentTime));
            syncDataToNewPlan(forecastcalplan);
            log.info(String.format("ForecastCalRunningTask->sycnData end：%s", currentTime));
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, true);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:calculateException....", e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            } else {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage());
            }
            recorder.createStepLog(index = index + 1,
                ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin"), currentTime,
                forecastcalplan, false);
            throw e;
        } finally {
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - startTime) / 1000f;
            forecastcal.set("enddate", endtime);
            forecastcal.set("summin", seconds);
            SaveServiceHelper.update(forecastcal);
        }
        log.info("ForecastCalRunningTask: calculating end...");
        // Reached only when every step completes. Each false result has already returned above.
        return true;
    }

    // 开始计算
    private boolean startCalculate(final DynamicObject dynamicObject, Map<String, Object> params) {
        if (dynamicObject == null) {
            return false;
        }
        DynamicObject predversion = (DynamicObject)dynamicObject.get("predversion");
        // Checked again here because startCalculate does not rely on validateData having run.
        if (predversion == null) {
            dynamicObject.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin"));
            return false;
        }
        // getMdsDataPre finds or creates the target data record and, for changeway 0, clears its
        // detail rows. The record is stored as preData for the batch tasks and for the final save.
        DynamicObject mdsDataPre = getMdsDataPre(dynamicObject, predversion);
        params.put("preData", mdsDataPre);
        // Material ids go to ForecastCalRunTask in batches of 200. Each batch is a fresh copy, so
        // clearing subList does not affect it. For example, 450 ids send full batches when the
        // counter reaches 200 and 400, then 50 in the last batch.
        int batchSize = 200;
        List<String> subList = new ArrayList<>(batchSize);
        int i = 0;
        Set<String> materialList = materialsSet;
        try {
            if (materialList != null) {
                for (String materialId : materialList) {
                    subList.add(materialId);
                    i++;
                    if (i % batchSize == 0) {
                        ForecastCalRunTask forecastCalRunTask =
                            new ForecastCalRunTask(new ArrayList<>(subList), params, dynamicObject);
                        // call is invoked directly, so each batch finishes before the next one is
                        // built.
                        forecastCalRunTask.call();
                        subList.clear(); // 清空当前批次
                    }
                }
            }
            // 不足批次时，处理最后一批
            if (!subList.isEmpty()) {
                ForecastCalRunTask forecastCalRunTask = new ForecastCalRunTask(new ArrayList<>(subList), params, dynamicObject);
                forecastCalRunTask.call();
            }
        } catch (Exception e) {
            // A failure in any batch stops the remaining batches. The plan's running log gets the
            // message with the usual 255/200 cut, and false is returned without saving the plan or
            // preData.
            long currentTime = System.currentTimeMillis();
            log.error("ForecastCalRunningTask:多线程.--------error：" + currentTime, e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                dynamicObject.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            } else {
                dynamicObject.set(CO_RUNNINGLOG, e.getMessage());
            }
            return false;
        }
        log.info("ForecastCalRunningTask:多线程结束----时间：" + System.currentTimeMillis());
        SaveServiceHelper.update(dynamicObject);// 把运行日志保存到单据上
        // Read back from params, which the batch tasks also receive. It is then saved with
        // billstatus A and the plan's modifier.
        DynamicObject preData = (DynamicObject)params.get("preData");
        if (preData != null) {
            preData.set("modifier", dynamicObject.get("modifier"));
            preData.set("modifytime", new Date());
            preData.set("billstatus", "A");
            SaveServiceHelper.update(new DynamicObject[]{preData});
        }
        return true;
    }

    // 获取预测数据实体
    private DynamicObject getMdsDataPre(final DynamicObject dynamicObject, final DynamicObject predversion) {
        // Looks up by version number rather than by primary key. A newly created record gets
        // billstatus C and is returned at once, without the clearing step below.
        QFilter filter = new QFilter("fcvrnnum.number", "=", predversion.get("number"));
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data", sql, new QFilter[]{filter});
        if (mdsDataPre == null) {
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "C");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org", dynamicObject.get("org"));
            pred.set("creator", dynamicObject.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", dynamicObject.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});
            return pred;
        }
        String changeWays = dynamicObject.getString("changeway");
        // changeway 为 0 时，先删除已有的分录明细
        if ("0".equals(changeWays)) {
            // The delete runs in its own new transaction rather than joining one held by the
            // caller.
            try (TXHandle txHandle = TX.requiresNew()) {
                log.info("ForecastCalRunningTask删除分录start--------：" + System.currentTimeMillis());
                String deletesql = "delete from t_mds_fcdatadtlent where fid = " + mdsDataPre.getPkValue();
                DB.execute(pur, deletesql);
            } finally {
                log.info("ForecastCalRunningTask删除分录end--------：" + System.currentTimeMillis());
            }
        }
        return mdsDataPre;
    }

    // 验证数据
    private boolean validateData(final DynamicObject forecastcalplan, Map<String, Object> params) {
        if (forecastcalplan == null) {
            return false;
        }
        // Checks run in order, and the first failure writes its message to the plan's running log
        // and returns false. calstatus 0 comes first, then billstatus A, each message naming the
        // plan's billno.
        String calstatus = forecastcalplan.getString("calstatus");
        if ("0".equals(calstatus)) {
            forecastcalplan.set(CO_RUNNINGLOG,
                String.format(ResManager.loadKDString("预测计算方案：%s已被禁用。", "ForecastCalRunningTask_25", "mmc-mds-formplugin"),
                    forecastcalplan.getString("billno")));
            return false;
        }
        String billstatus = forecastcalplan.getString("billstatus");
        if ("A".equals(billstatus)) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("预测计算方案：%s还未提交。", "ForecastCalRunningTask_26", "mmc-mds-formplugin"),
                forecastcalplan.getString("billno")));
            return false;
        }
        DynamicObject predversion = (DynamicObject)forecastcalplan.get("predversion");
        if (predversion == null) {
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin"));
            return false;
        }
        // The target version gets only the enable, status and expiry checks. The data-record and
        // material checks run only for type forecast.
        boolean validPred = validateVrds(forecastcalplan, predversion, "pred", false);
        if (!validPred) {
            return false;
        }
        // pre and source enter params only after their checks pass. getDateNodeColumn later reads
        // pre from the map.
        params.put("pre", predversion);
        String sourcetype = forecastcalplan.getString("sourcetype");
        DynamicObject forecast = forecastcalplan.getDynamicObject("forecast");
        if (forecast == null) {
            // With no forecast and a sourcetype other than mds_vrds or mds_corl, false is returned
            // without a message.
            if ("mds_vrds".equals(sourcetype)) {
                forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测为空，请确认。", "ForecastCalRunningTask_11", "mmc-mds-formplugin"));
            } else if ("mds_corl".equals(sourcetype)) {
                forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测关系记录为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin"));
            }
            return false;
        }
        // Any other sourcetype skips the source checks and goes straight to getRelations.
        boolean validForecast = true;
        if ("mds_vrds".equals(sourcetype)) {
            validForecast = validateVrds(forecastcalplan, forecast, "forecast", true);
        } else if ("mds_corl".equals(sourcetype)) {
            validForecast = validateCorl(forecastcalplan, forecast);
        }
        if (!validForecast) {
            return false;
        }
        params.put("source", forecast);
        validForecast = getRelations(forecastcalplan, forecast, params, sourcetype);
        if (!validForecast) {
            return false;
        }
        return true;
    }

    // 获取计算来源预测单据对应的预测数据id
    private boolean getRelations(final DynamicObject dynamicObject, final DynamicObject forecast, Map<String, Object> params,
        String sourcetype) {
        // By this point validateData has already put pre and source into params, so this guard
        // only trips when the method is called with an empty or null map.
        if (params == null || params.isEmpty()) {
            return false;
        }
        List<String> numberList = new ArrayList<>();
        if ("mds_corl".equals(sourcetype)) {
            // Reloads the relation record. An entry with no srcvrnnum adds neither a number nor a
            // ratio.
            DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), "mds_corl");
            if (corl == null) {
                dynamicObject.set(CO_RUNNINGLOG, ResManager.loadKDString("预测关系记录为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin"));
                return false;
            }
            DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
            if (entrys != null && !entrys.isEmpty()) {
                Map<Long, BigDecimal> relations = new HashMap<>(entrys.size());
                for (DynamicObject entry : entrys) {
                    DynamicObject srcvrnnum = (DynamicObject)entry.get("srcvrnnum");
                    if (srcvrnnum != null) {
                        String number = srcvrnnum.getString("number");
                        numberList.add(number);
                        // propt is a percentage turned into a ratio with 10 decimals, rounded
                        // half-up. For example, 25 becomes 0.2500000000 and 33.33 becomes
                        // 0.3333000000. Keys are source version primary keys, so a repeated
                        // version keeps its last ratio.
                        relations.put((Long)srcvrnnum.getPkValue(), entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
                    }
                }
                params.put("relations", relations);
            }
        } else {
            // A version source contributes its own number as the only entry.
            numberList.add(forecast.getString("number"));
        }
        if (!numberList.isEmpty()) {
            QFilter qFilter = new QFilter("fcvrnnum.number", "in", numberList);
            // getPks returns null when no data records match, so pkList may be null even though
            // true is returned.
            DynamicObject[] mdsDatas = BusinessDataServiceHelper.load("mds_data", "id, fcvrnnum", new QFilter[]{qFilter});
            List<String> pkList = getPks(mdsDatas);
            params.put("pkList", pkList);
            return true;
        }
        // Reached only when no number was collected, meaning the relation record has no entries or
        // none of them has a version.
        if ("mds_corl".equals(sourcetype)) {
            dynamicObject.set(CO_RUNNINGLOG, ResManager.loadKDString("预测关系记录分录数据为空，请检查。", "ForecastCalRunningTask_13", "mmc-mds-formplugin"));
        } else {
            dynamicObject.set(CO_RUNNINGLOG, ResManager.loadKDString("预测数据为空，请检查。", "ForecastCalRunningTask_14", "mmc-mds-formplugin"));
        }
        return false;
    }

    // 验证预测关系记录
    private boolean validateCorl(final DynamicObject forecastcalplan, final DynamicObject dynamicObject) {
        if (forecastcalplan == null || dynamicObject == null) {
            return false;
        }
        // Reloads the relation record, then checks enable, status and entries in that order. The
        // first failure sets the running log and returns false.
        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "mds_corl");
        if (corl == null) {
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测关系记录为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin"));
            return false;
        }
        String enable = corl.getString("enable");
        if ("0".equals(enable)) {
            forecastcalplan.set(CO_RUNNINGLOG,
                String.format(ResManager.loadKDString("预测关系记录：%s已被禁用。", "ForecastCalRunningTask_27", "mmc-mds-formplugin"), corl.getString("name")));
            return false;
        }
        String status = corl.getString("status");
        // Only status C passes; any other value, including null, fails.
        if (!"C".equals(status)) {
            forecastcalplan.set(CO_RUNNINGLOG,
                String.format(ResManager.loadKDString("预测关系记录：%s还未提交。", "ForecastCalRunningTask_28", "mmc-mds-formplugin"), corl.getString("name")));
            return false;
        }
        DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
        if (entrys != null && !entrys.isEmpty()) {
            for (DynamicObject entry : entrys) {
                // Each entry's source version is checked as type forecast, without the billstatus
                // check. A null srcvrnnum fails through validateVrds' null guard, with no message.
                if (!validateVrds(forecastcalplan, entry.getDynamicObject("srcvrnnum"), "forecast", false)) {
                    return false;
                }
            }
        } else {
            forecastcalplan.set(CO_RUNNINGLOG,
                String.format(ResManager.loadKDString("预测关系记录：%s分录数据为空，请检查。", "ForecastCalRunningTask_29", "mmc-mds-formplugin"),
                    corl.getString("name")));
            return false;
        }
        return true;
    }

    // 重要：验证版本
    private boolean validateVrds(final DynamicObject forecastcalplan, final DynamicObject dynamicObject, final String type,
        boolean isValidateStatus) {
        // A null reference returns false without writing a message.
        if (dynamicObject == null) {
            return false;
        }
        DynamicObject vrds = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "mds_vrds");
        if (vrds == null) {
            // The same message is used whether the missing version is the target or a source.
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin"));
            return false;
        }
        String enable = vrds.getString("enable");
        if ("0".equals(enable)) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("版本：%s已被禁用。", "ForecastCalRunningTask_30", "mmc-mds-formplugin"), vrds.getString("name")));
            return false;
        }
        String status = vrds.getString("status");
        if (!"C".equals(status)) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("版本：%s还未提交。", "ForecastCalRunningTask_31", "mmc-mds-formplugin"), vrds.getString("name")));
            return false;
        }
        Date losedate = vrds.getDate("losedate");
        // A null losedate never expires the version. Otherwise, a false result from DateUtil.comp
        // against the current time marks it as expired.
        if (losedate != null && !DateUtil.comp(losedate, new Date())) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("版本：%s已失效。", "ForecastCalRunningTask_32", "mmc-mds-formplugin"), vrds.getString("name")));
            return false;
        }
        // Only source versions go further: their data record is checked for expiry, the disabled
        // state B, an optional pending billstatus and the materials.
        if ("forecast".equals(type)) {
            QFilter qfilter = new QFilter("fcvrnnum", "=", vrds.getPkValue());
            String selectProperties = "id, enablestatus, invaldate, billstatus, fcvrnnum.number";
            // A source version without a data record still passes. Its name is only noted in logs.
            DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", selectProperties, new QFilter[]{qfilter});
            if (mdsData != null) {
                Date invaldate = mdsData.getDate("invaldate");
                if (invaldate != null && !DateUtil.comp(invaldate, new Date())) {
                    forecastcalplan.set(CO_RUNNINGLOG,
                        String.format(ResManager.loadKDString("来源预测计划处理：%s已失效。", "ForecastCalRunningTask_33", "mmc-mds-formplugin"),
                            mdsData.getString("fcvrnnum.number")));
                    return false;
                }
                String mdsStatus = mdsData.getString("enablestatus");
                if ("B".equals(mdsStatus)) {
                    forecastcalplan.set(CO_RUNNINGLOG,
                        String.format(ResManager.loadKDString("来源预测计划处理：%s已禁用。", "ForecastCalRunningTask_34", "mmc-mds-formplugin"),
                            mdsData.getString("fcvrnnum.number")));
                    return false;
                }
                String billstatus = mdsData.getString("billstatus");
                Boolean statuscheckbox = forecastcalplan.getBoolean("billstatuscheckbox");
                // The billstatus A check applies only when the caller requests it and the plan's
                // billstatuscheckbox is ticked. Only a directly chosen version source requests it.
                if (isValidateStatus && statuscheckbox && "A".equals(billstatus)) {
                    forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("来源预测计划处理：%s为待确认状态，请检查。", "ForecastCalRunningTask_35", "mmc-mds-formplugin"),
                        mdsData.getString("fcvrnnum.number")));
                    return false;
                }
                // 验证物料
                DataSet dataSet = null;
                // Gathers the distinct material ids of every detail row of the data record.
                Set<String> materialSet = new HashSet<>(128);
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("select fmaterialid from t_mds_fcdatadtlent ");
                    sb.append("where fid = ");
                    sb.append(mdsData.getString("id"));
                    // The dataSet is closed in the finally block even if iteration fails.
                    dataSet = DB.queryDataSet("fcdatadtlent-01", pur, sb.toString());
                    for (Row row : dataSet) {
                        String materialid = row.getString("fmaterialid");
                        materialSet.add(materialid);
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                log.info(String.format("ForecastCalRunningTask-->版本：%1$s，物料数量：%2$s", vrds.getString("name"), materialSet.size()));
                // validateMaterials also adds these ids to materialsSet, so the batches cover
                // every validated source's materials. A source with no detail rows adds none.
                List<String> materials = validateMaterials(materialSet);
                // The message lists at most five material numbers.
                if (materials != null && !materials.isEmpty()) {
                    forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("物料：%s已不存在。", "ForecastCalRunningTask_36", "mmc-mds-formplugin"), materials));
                    return false;
                }
            } else {
                // Only the first 20 names are kept.
                if (logs.size() < 20) {
                    logs.add(vrds.getString("name"));
                }
            }
        }
        return true;
    }

    // 验证物料
    private List<String> validateMaterials(final Set<String> idSet) {
        // Returns null for a null or empty set and adds nothing to materialsSet, which callers
        // treat as all materials being valid.
        if (idSet == null || idSet.isEmpty()) {
            return null;
        }
        DataSet dataSet = null;
        // Ids that MDSUtils.isEmpty rejects are dropped, and the rest are joined with commas into
        // an IN list. For example, ids 101 and 102 give 101,102 in set order.
        final String ids = idSet.stream().filter(p -> !MDSUtils.isEmpty(p)).collect(Collectors.joining(","));
        List<String> materials = new ArrayList<>(16);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select fid, fnumber, fstatus, fenable from t_bd_material ");
            // Selects materials whose status is not C or whose enable flag is not 1. A material
            // failing either check is reported.
            sb.append("where (fstatus <> 'C' or fenable <> '1') ");
            sb.append("and fid in (");
            sb.append(ids);
            sb.append(") ");
            dataSet = DB.queryDataSet("material-01", DBRoute.base, sb.toString());
            int index = 0;
            for (Row row : dataSet) {
                String number = row.getString("fnumber");
                // Only the first five numbers are collected. The limit affects the message only,
                // not whether validation fails.
                if (index < 5) {
                    materials.add(number);
                    index++;
                } else {
                    break;
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Every id in the input set is added, even when some materials were reported. The caller
        // then fails validation on the non-empty list.
        materialsSet.addAll(idSet);
        return materials;
    }

    // 获取预测数据单据节点数量
    private int getDateNodeColumn(Map<String, Object> params) {
        if (params == null) {
            return 0;
        }
        // preData is put into params by startCalculate, so before that this method returns 0.
        DynamicObject preData = (DynamicObject)params.get("preData");
        if (preData == null) {
            return 0;
        }
        // A set, so date nodes shared by several rows count once.
        Set<Date> dateNodeSet = new HashSet<>();
        DataSet dataSet = null;
        try {
            String querySql = "select fdatenode from t_mds_fcdatadtlent where fid = ? ";
            dataSet = DB.queryDataSet("queryDateNodeColumn", pur, querySql, new Object[]{preData.getPkValue()});
            for (Row row : dataSet) {
                Date dateNode = row.getDate("fdatenode");
                dateNodeSet.add(dateNode);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        DynamicObject pre = (DynamicObject)params.get("pre");
        if (pre != null) {
            String cytype = pre.getString("cytype");
            // For cytype 1 each date is replaced by the Monday of its week. For example, a Tuesday
            // and a Friday of the same week count as one column.
            if ("1".equals(cytype)) {
                dateNodeSet = getAllMonday(dateNodeSet);
            }
        }
        return dateNodeSet.size();
    }

    // 同步数据到新版预测数据
    private void syncDataToNewPlan(final DynamicObject dynamicObject) {
        // 同步数据
        DynamicObject version = (DynamicObject)dynamicObject.get("predversion");
        // 创建同步日志
        DynamicObject syncLog = ORM.create().newDynamicObject("mds_syncplanlog");
        // The sync log is saved first so its primary key exists for the conversion call, which
        // receives the version number and this log's id.
        syncLog.set("version", version);
        syncLog.set("direction", "B"); // 同步方向
        syncLog.set("status", "C");
        syncLog.set("enable", 1);
        // The creator is the user of the current request, not the plan's creator.
        syncLog.set("creator", RequestContext.get().getCurrUserId());
        syncLog.set("createtime", Calendar.getInstance().getTime());
        SaveServiceHelper.save(new DynamicObject[]{syncLog});
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), syncLog.getPkValue());
    }

    // DynamicObject[]类型取出Pk
    private List<String> getPks(final DynamicObject[] arr) {
        // Returns null, not an empty list, for a null or empty array. Null elements are skipped,
        // and primary keys are kept as strings.
        if (ArrayUtils.isEmpty(arr)) {
            return null;
        }
        List<String> pks = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                pks.add(arr[i].getPkValue().toString());
            }
        }
        return pks;
    }

    // 获取所有的周一
    private Set<Date> getAllMonday(final Set<Date> dateList) {
        // Builds a new set of week starts with DateUtil.getTheWeekStart, using Monday as the first
        // day. Dates falling in the same week collapse to one entry.
        Set<Date> mondaySet = new HashSet<>(100);
        for (Date date : dateList) {
            Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);
            mondaySet.add(monday);
        }
        return mondaySet;
    }

    // 获取状态
    private String getStatus(Map<String, Object> map) {
        // repeat true maps to the plan status and false to the close status. A null repeat throws
        // when it is unboxed.
        boolean repeat = (boolean)map.get("repeat");
        if (repeat) {
            return ForecastCalUtil.Billstatus.PLAN.getCode();
        }
        return ForecastCalUtil.Billstatus.CLOSE.getCode();
    }
}
