package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

/**
 * 需求计划运算方案（mds_rplancal）与运算记录（mds_planexec）的公共方法
 */
public class CalcuColumns {

    /**
     * 单据状态：暂存、已计划、已关闭
     */
    public enum Billstatus {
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
     * 运算类型
     */
    public enum Caltype {
        XQJH_CAL
    }

    /**
     * 对(实体, 操作, 主键)加互斥锁，被其他用户占用时返回false
     */
    public static boolean createLock(String entity, String opKey, String pk) {
        return MutexHelper.require(entity, pk, opKey, true, new StringBuilder());
    }

    public static void releaseLock(String entity, String opKey, String pk) {
        MutexHelper.release(entity, pk, opKey);
    }

    public static boolean isEmpty(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    /**
     * 重复类型为按周
     */
    public static boolean isWeek(Map<String, Object> settings) {
        return "0".equals(String.valueOf(settings.get("repeattype")));
    }

    /**
     * 以逗号连接设置中的日期列表，如"7,1,3"
     */
    @SuppressWarnings("unchecked")
    public static String createExp(String key, Map<String, Object> settings) {
        Object days = settings.get(key);
        return days instanceof List ? String.join(",", (List<String>) days) : "";
    }

    /**
     * 按天比较两个日期
     */
    public static int compare(Date a, Date b) {
        return zero(a).compareTo(zero(b));
    }

    private static Date zero(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isSaveStatus(DynamicObject bill) {
        return Billstatus.SAVE.getCode().equals(bill.getString("billstatus"));
    }

    /**
     * 终止结果汇总：成功数、失败数及失败原因（每项为{单据编号:原因}）
     */
    public static void showStopTip(IFormView view, List<Map<String, String>> failures, DynamicObject[] all) {
        StringBuilder reasons = new StringBuilder();
        for (Map<String, String> failure : failures) {
            failure.forEach((number, reason) -> reasons.append(number).append("：").append(reason).append("\n"));
        }
        String summary = String.format(ResManager.loadKDString("终止成功%1$s条，失败%2$s条。", "CalcuColumns_0", "mmc-mds-common"),
                all.length - failures.size(), failures.size());
        if (failures.isEmpty()) {
            view.showSuccessNotification(summary);
        } else {
            view.showMessage(summary, reasons.toString(), null);
        }
    }

    /**
     * 运算结果：errors为{单据编号:错误}，为空时提示成功
     */
    public static void showCalcErr(IFormView view, Map<String, String> errors, int total) {
        if (errors.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("已提交后台运行，通过刷新按钮刷新状态。", "CalcuColumns_1", "mmc-mds-common"));
            return;
        }
        StringBuilder detail = new StringBuilder();
        errors.forEach((number, error) -> detail.append(number).append("：").append(error).append("\n"));
        view.showMessage(String.format(ResManager.loadKDString("运算提交成功%1$s条，失败%2$s条。", "CalcuColumns_2", "mmc-mds-common"),
                total - errors.size(), errors.size()), detail.toString(), null);
    }

    /**
     * 运算设置界面参数：单据状态取statusField，其余为单据上保存的运算设置（预测运算、需求计划运算方案与运算记录共用）
     */
    static Map<String, Object> getSetParams(DynamicObject bill, String statusField, String hidden) {
        Map<String, Object> params = new HashMap<>();
        params.put("billstatus", bill.getString(statusField));
        params.put("runningtype", bill.getString("runningtype"));
        params.put("repeat", bill.getBoolean("repeat"));
        params.put("predtime", bill.get("predtime") == null ? -1 : bill.getInt("predtime"));
        params.put("losedate", bill.getDate("losedate"));
        params.put("repeattype", bill.getString("repeattype"));
        params.put("daysofweek", bill.getString("daysofweek"));
        params.put("daysofmon", bill.getString("daysofmon"));
        params.put("hidden", hidden);
        return params;
    }

    /**
     * 运算的调度作业：沿用单据上的作业id，没有时新取一个
     */
    static JobInfo initJobInfo(DynamicObject bill, String numberField, String taskClassName, Map<String, Object> params) {
        String number = bill.getString(numberField);
        JobInfo job = MDSCreatePlanTask.jobInfo(taskClassName, number, number, params);
        String jobId = bill.getString("jobid");
        job.setId(jobId == null || jobId.isEmpty() ? String.valueOf(ORM.create().genLongId("sch_job")) : jobId);
        return job;
    }

    /**
     * 按单据上保存的运算设置生成调度计划
     */
    public static PlanInfo initPlanInfo(String jobId, DynamicObject bill) {
        String repeattype = bill.getString("repeattype");
        String days = bill.getString("0".equals(repeattype) ? "daysofweek" : "daysofmon");
        List<String> dayList = days == null || days.isEmpty() ? new ArrayList<>() : Arrays.asList(days.split(","));
        String cron = MDSCreatePlanTask.buildCron(bill.getInt("predtime"), bill.getBoolean("repeat"), repeattype, dayList);
        String number = bill.getString(bill.containsProperty("billno") ? "billno" : "number");
        return MDSCreatePlanTask.planInfo(jobId, number, number, cron, bill.getDate("losedate"));
    }
}
