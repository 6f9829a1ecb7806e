package kd.mmc.mds.common.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;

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
        return DateUtil.getZeroTime(a).compareTo(DateUtil.getZeroTime(b));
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
}
