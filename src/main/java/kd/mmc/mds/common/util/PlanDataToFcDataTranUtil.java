/*
 * Copies a forecast version's detail quantities into that version's mds_plandata bill and resets
 * the status of both bills. tranFcDataToPlanDataByTask finds the mds_data bill for a version
 * number and runs copyToPlanData. That method reads the detail rows by SQL, sums quantities per
 * material, org and day, then rebuilds the plan bill's date rows and material rows and saves it;
 * the sync log records the outcome and end time either way. getFixColumn lists the non-date grid
 * columns, and tranPlanDataToFcDataStatus moves both bills back to status A.
 */
package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计划数据与预测数据的转换
 */
public class PlanDataToFcDataTranUtil {

    /**
     * SQL in copyToPlanData runs against the "pur" route.
     */
    private static final DBRoute PUR = new DBRoute("pur");
    /**
     * More distinct dates than this are rejected before anything is written.
     */
    private static final int MAX_COLUMNS = 150;

    /**
     * 将版本的预测数据明细复制为该版本的计划数据（mds_plandata：物料行entryentity，日期列dateentity），并完成同步日志
     */
    public static void tranFcDataToPlanDataByTask(String versionNumber, Object syncLogPk) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(syncLogPk, "mds_syncplanlog");
        // Runtime failures are caught so the log still gets a result, "A" on success or "B" with
        // the message, plus the end time.
        try {
            DynamicObject fcdata = BusinessDataServiceHelper.loadSingle("mds_data", "id, fcvrnnum",
                    new QFilter[] {new QFilter("fcvrnnum.number", "=", versionNumber)});
            if (fcdata == null) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("版本%s没有预测数据。",
                        "PlanDataToFcDataTranUtil_0", "mmc-mds-common"), versionNumber));
            }
            copyToPlanData(fcdata);
            log.set("syncresult", "A");
        } catch (RuntimeException e) {
            log.set("syncresult", "B");
            log.set("errorinfo", e.getMessage());
        }
        log.set("endtime", new Date());
        SaveServiceHelper.update(log);
    }

    private static void copyToPlanData(DynamicObject fcdata) {
        Object versionId = fcdata.getDynamicObject("fcvrnnum").getPkValue();
        TreeSet<Date> dates = new TreeSet<>();
        Map<String, Map<Date, BigDecimal>> qtys = new LinkedHashMap<>();
        Map<String, Object[]> keys = new LinkedHashMap<>();
        DataSet rows = DB.queryDataSet("tranFcDataToPlanData", PUR, "select fmaterialid, fprodorg, fbaseunitid, fdatenode, ffcqty "
                + "from t_mds_fcdatadtlent where fid = ? order by fseq, fentryid", new Object[] {fcdata.getPkValue()});
        for (Row row : rows) {
            // Rows are keyed by material and org joined with "@@@"; the first row for a key fixes
            // its base unit, and later units for that key are ignored.
            String key = row.getString("fmaterialid") + "@@@" + row.getString("fprodorg");
            keys.putIfAbsent(key, new Object[] {row.getLong("fmaterialid"), row.getLong("fprodorg"), row.getLong("fbaseunitid")});
            dates.add(DateUtil.getZeroTime(row.getDate("fdatenode")));
            BigDecimal qty = row.getBigDecimal("ffcqty");
            // Quantities on the same day are added and a null quantity counts as zero, e.g. rows
            // of 3 and 4 for one key and day store 7.
            qtys.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(DateUtil.getZeroTime(row.getDate("fdatenode")),
                    qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        rows.close();
        // Checked before the plan bill is loaded, so an oversize version changes nothing.
        if (dates.size() > MAX_COLUMNS) {
            throw new IllegalStateException(ResManager.loadKDString("日期列超过150列。", "PlanDataToFcDataTranUtil_1", "mmc-mds-common"));
        }
        // An existing plan bill for the version is reused; otherwise a new one is created with the
        // version number as billno.
        DynamicObject found = QueryServiceHelper.queryOne("mds_plandata", "id", new QFilter[] {new QFilter("fcvrnnum", "=", versionId)});
        DynamicObject bill = found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), "mds_plandata");
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            bill.set("fcvrnnum", versionId);
            bill.set("billno", fcdata.getDynamicObject("fcvrnnum").getString("number"));
        }
        bill.set("billstatus", "A");
        DynamicObjectCollection dateRows = bill.getDynamicObjectCollection("dateentity");
        // Old date rows and material rows are cleared, so the bill is fully rebuilt each run.
        dateRows.clear();
        Map<Date, String> fieldKeys = new LinkedHashMap<>();
        for (Date date : dates) {
            DynamicObject dateRow = dateRows.addNew();
            // Keys run qty1, qty2, ... in ascending date order because dates is a TreeSet; each
            // material row's quantity for a date is written to the property named by that key.
            fieldKeys.put(date, "qty" + (fieldKeys.size() + 1));
            dateRow.set("fieldkey", fieldKeys.get(date));
            dateRow.set("targetdate", date);
            dateRow.set("seq", fieldKeys.size());
        }
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("entryentity");
        entryRows.clear();
        for (Map.Entry<String, Object[]> key : keys.entrySet()) {
            DynamicObject entry = entryRows.addNew();
            entry.set("material", key.getValue()[0]);
            entry.set("prodorg", key.getValue()[1]);
            entry.set("baseunit", key.getValue()[2]);
            // A material with no quantity on some date leaves that date's property unset.
            qtys.get(key.getKey()).forEach((date, qty) -> entry.set(fieldKeys.get(date), qty));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }
    private static final String[] FIX_COLUMNS = {"material", "baseunit", "prodorg", "plangp", "configid", "planscope", "level0",
            "level1", "level2", "level3", "level4"};

    /**
     * 计划数据分录entryentity的固定列（非日期列），按显示顺序；预测计划另有历史数量hisqty1-9
     */
    public static List<GridConfigurationRow> getFixColumn(String formId) {
        // List.of is immutable, so the list is copied before the extra keys are appended.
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
            // findProperty is used without a null check, so every key must exist on the form's
            // entity.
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
        // Both entities use the same version filter, and each entity's bills are updated in one
        // call.
        for (String entity : new String[] {"mds_data", "mds_plandata"}) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "billstatus", new QFilter[] {filter});
            for (DynamicObject bill : bills) {
                bill.set("billstatus", "A");
            }
            SaveServiceHelper.update(bills);
        }
    }
}
