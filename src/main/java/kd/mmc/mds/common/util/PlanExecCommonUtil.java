/*
 * Adapts plan execution records (mds_planexec) to the shared scheduling code in CalcuColumns.
 * Settings parameters use status as the bill state field, the job runs CalcuColumns.CALC_TASK with
 * parameters taken from the record, and the plan is built from the record by CalcuColumns.
 */
package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

/**
 * 需求计划运算记录（mds_planexec）的调度设置，与CalcuColumns共用实现
 */
public class PlanExecCommonUtil {

    /**
     * 运算设置界面参数，单据状态取status
     */
    public static Map<String, Object> getSetParamsByScheme(DynamicObject planexec, String hidden) {
        return CalcuColumns.getSetParams(planexec, "status", hidden);
    }

    /**
     * 运算记录的调度作业，运行需求计划运算任务
     */
    public static JobInfo initJobInfo(DynamicObject planexec, int caltype, String numberField) {
        // The task receives the record id, the calculation type and the record's repeat flag as
        // its job parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("planexecid", planexec.getPkValue());
        params.put("caltype", caltype);
        params.put("repeat", planexec.getBoolean("repeat"));
        return CalcuColumns.initJobInfo(planexec, numberField, CalcuColumns.CALC_TASK, params);
    }

    public static PlanInfo initPlanInfo(String jobId, DynamicObject planexec) {
        return CalcuColumns.initPlanInfo(jobId, planexec);
    }
}
