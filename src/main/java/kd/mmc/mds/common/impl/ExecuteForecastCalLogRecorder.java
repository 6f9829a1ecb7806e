/*
 * Keeps the step log of a calculation record in its execlogeentry rows. It saves the whole record
 * after every change, so another reader can follow progress while the run continues.
 */
package kd.mmc.mds.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;

/**
 * 运算记录的执行日志：分录execlogeentry，每步保存，供界面进度轮询（预测运算mds_forecastcal、需求计划运算mds_planexec）
 */
public class ExecuteForecastCalLogRecorder implements IMDSExecuteLogRecorder {
    private final ORM orm;
    private final DynamicObject forecastcal;

    public ExecuteForecastCalLogRecorder(ORM orm, DynamicObject forecastcal) {
        this.orm = orm;
        this.forecastcal = forecastcal;
    }

    @Override
    public void initMDSRunLog() {
        // Clearing the rows and updating at once removes an earlier run's rows before the first
        // step is logged.
        forecastcal.getDynamicObjectCollection("execlogeentry").clear();
        SaveServiceHelper.update(forecastcal);
    }

    @Override
    public Object createStepLog(int stepNo, String stepText, long startMillis, DynamicObject plan, boolean ok) {
        DynamicObjectCollection rows = forecastcal.getDynamicObjectCollection("execlogeentry");
        DynamicObject row = orm.newDynamicObject(forecastcal.getDataEntityType().getName() + ".execlogeentry");
        // seq follows the current row count, so after initMDSRunLog the rows are numbered 1, 2, 3
        // in call order.
        row.set("seq", rows.size() + 1);
        row.set("entrystepseq", String.valueOf(stepNo));
        row.set("entrystepname", stepText);
        // Stores elapsed seconds as a float: a step started 1500 ms ago stores 1.5.
        row.set("entryoperatmin", (System.currentTimeMillis() - startMillis) / 1000f);
        row.set("entryresult", ok);
        if (!ok) {
            // 失败原因同时保存到方案的运行日志
            row.set("entrydetailmsg", plan.getString("runninglog"));
            SaveServiceHelper.update(plan);
        }
        rows.add(row);
        SaveServiceHelper.update(forecastcal);
        return row;
    }
}
