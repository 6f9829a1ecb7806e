package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划数据与预测数据的转换
 */
public class PlanDataToFcDataTranUtil {

    // ---------- 计划数据表单的固定列与状态同步 ----------
    private static final String[] FIX_COLUMNS = {"material", "baseunit", "prodorg", "plangp", "configid", "planscope", "level0",
            "level1", "level2", "level3", "level4"};

    /**
     * 计划数据分录entryentity的固定列（非日期列），按显示顺序；预测计划另有历史数量hisqty1-9
     */
    public static List<GridConfigurationRow> getFixColumn(String formId) {
        List<String> keys = new ArrayList<>(List.of(FIX_COLUMNS));
        if ("mds_forecastplandata".equals(formId)) {
            for (int i = 1; i <= 9; i++) {
                keys.add("hisqty" + i);
            }
        }
        keys.add("summary");
        keys.add("remark");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        List<GridConfigurationRow> rows = new ArrayList<>();
        for (String key : keys) {
            GridConfigurationRow row = new GridConfigurationRow();
            row.setFieldKey(key);
            row.setFieldName(type.findProperty(key).getDisplayName());
            rows.add(row);
        }
        return rows;
    }

    /**
     * 同步预测版本状态：计划数据改回暂存后，该版本的预测数据与计划数据也回到暂存（A）
     */
    public static void tranPlanDataToFcDataStatus(String versionNumber) {
        QFilter filter = new QFilter("fcvrnnum.number", "=", versionNumber);
        for (String entity : new String[] {"mds_data", "mds_plandata"}) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "billstatus", new QFilter[] {filter});
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "A");
            }
            SaveServiceHelper.update(bills);
        }
    }
    // ---------- 计划数据表单的固定列与状态同步 end ----------
}
