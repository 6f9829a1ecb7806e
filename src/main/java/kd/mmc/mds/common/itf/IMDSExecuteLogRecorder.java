package kd.mmc.mds.common.itf;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 运算执行日志记录
 */
public interface IMDSExecuteLogRecorder {

    /**
     * 开始新的运行日志
     */
    void initMDSRunLog();

    /**
     * 记录一个步骤并立即保存；失败时明细为方案的运行日志
     */
    Object createStepLog(int stepNo, String stepText, long startMillis, DynamicObject plan, boolean ok);
}
