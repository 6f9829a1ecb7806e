/*
 * Serves the forecast calculation forms. Nearly every method forwards to CalcuColumns, and the
 * parts set here are the status field name "status", the task class and its job parameters. The
 * two enums hold the one-letter codes kept in bill and calculation status fields.
 */
package kd.mmc.mds.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

/**
 * 预测运算（mds_forecastcal）的公共方法，与需求计划运算共用CalcuColumns的实现
 */
public class ForecastCalUtil {
    /**
     * The task is named by its class name string and is not referenced as a type here.
     */
    private static final String TASK = "kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask";

    /**
     * 单据状态：暂存、已计划、已关闭
     */
    public enum Billstatus {
        /**
         * The bill status codes are A, C and D; no B is defined.
         */
        SAVE("A"), PLAN("C"), CLOSE("D");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 运算状态：等待、运行中、完成、失败、终止
     */
    public enum CalcStatus {
        /**
         * The calculation status codes run from A to E in the order wait, running, finish, error,
         * stop.
         */
        WAIT("A"), RUNNING("B"), FINISH("C"), ERROR("D"), STOP("E");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Returns CalcuColumns' result. A lock taken here should be released with the same entity,
     * opKey and pk.
     */
    public static boolean createLock(String entity, String opKey, String pk) {
        return CalcuColumns.createLock(entity, opKey, pk);
    }

    public static void releaseLock(String entity, String opKey, String pk) {
        CalcuColumns.releaseLock(entity, opKey, pk);
    }

    public static boolean isEmpty(DynamicObject[] objs) {
        return CalcuColumns.isEmpty(objs);
    }

    public static boolean isWeek(Map<String, Object> settings) {
        return CalcuColumns.isWeek(settings);
    }

    public static String createExp(String key, Map<String, Object> settings) {
        return CalcuColumns.createExp(key, settings);
    }

    public static int compare(Date a, Date b) {
        return CalcuColumns.compare(a, b);
    }

    public static void showStopTip(IFormView view, List<Map<String, String>> failures, DynamicObject[] all) {
        CalcuColumns.showStopTip(view, failures, all);
    }

    public static void showCalcErr(IFormView view, Map<String, String> errors, int total) {
        CalcuColumns.showCalcErr(view, errors, total);
    }

    /**
     * 运算设置界面参数，单据状态取status
     */
    public static Map<String, Object> getSetParamsByScheme(DynamicObject forecastcal, String hidden) {
        // Passes "status" as the bill status field name to the shared settings builder.
        return CalcuColumns.getSetParams(forecastcal, "status", hidden);
    }

    /**
     * 预测运算的调度作业：运行ForecastCalRunningTask，参数为预测计算方案、预测运算及是否重复
     */
    public static JobInfo initJobInfo(DynamicObject forecastcal, int caltype, String numberField) {
        Map<String, Object> params = new HashMap<>();
        DynamicObject fcalplan = forecastcal.getDynamicObject("fcalplan");
        // A calculation without a plan sends a null calplanid.
        params.put("calplanid", fcalplan == null ? null : fcalplan.getPkValue());
        params.put("schemeid", forecastcal.getPkValue());
        params.put("repeat", forecastcal.getBoolean("repeat"));
        // The numberField and task class go through to CalcuColumns, which builds the JobInfo from
        // the parameters assembled above.
        return CalcuColumns.initJobInfo(forecastcal, numberField, TASK, params);
    }

    public static PlanInfo initPlanInfo(String jobId, DynamicObject forecastcal) {
        // Forwards unchanged; jobId should be the id of the job built from initJobInfo.
        return CalcuColumns.initPlanInfo(jobId, forecastcal);
    }
}
