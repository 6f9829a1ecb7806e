/*
 * Copies version data into mds_fastphoto rows dated today. insertFastPhotoInfo and calcFastPhoto
 * load the source bills and hand them to photo, which writes one row per material and date and
 * adds bill and version ids to a shared result set. createPhotoLogEntry later uses that set to
 * mark each version A or B. exitFastPhotoData and validVrds only check whether versions have
 * source bills.
 */
package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 快照计算：将版本的预测数据（mds_data）或计划数据（mds_plandata）按当天存为快照（mds_fastphoto）
 */
public class FastPhotoCalcTaskUtil {
    private static final String PHOTO = "mds_fastphoto";
    /**
     * Version type "0" selects forecast data (mds_data); every other type reads mds_plandata.
     */
    private static final String FORECAST = "0";

    /**
     * 按批快照计划数据单据；coverflag为"1"时覆盖当天已有快照，"0"时保留。返回已快照的单据id与其版本id
     */
    public static Set<Long> insertFastPhotoInfo(Map<String, List<String>> batches, String coverflag) {
        // Collects bill ids and version ids in one set, so a caller can test either.
        Set<Long> done = new HashSet<>();
        for (List<String> ids : batches.values()) {
            List<Long> billIds = new ArrayList<>();
            // Ids are trimmed before parsing; a blank or non-numeric id throws
            // NumberFormatException.
            ids.forEach(id -> billIds.add(Long.valueOf(id.trim())));
            photo(BusinessDataServiceHelper.load("mds_plandata", "fcvrnnum,entryentity,dateentity",
                    new QFilter[] {new QFilter("id", "in", billIds)}), coverflag, done);
        }
        return done;
    }

    /**
     * 按版本类型快照各版本的源数据（预测类型取预测数据，其余取计划数据），返回已快照的单据id与其版本id
     */
    public static Set<Long> calcFastPhoto(Map<String, Set<String>> versionIdsByVertype, String coverflag) {
        Set<Long> done = new HashSet<>();
        // Each map key is passed on as the version type, so only the key "0" reads forecast data.
        versionIdsByVertype.forEach((vertype, ids) -> photo(sources(vertype, ids), coverflag, done));
        return done;
    }

    /**
     * 各版本中是否有源数据（forecastType类型的版本看预测数据，其余看计划数据）
     */
    public static boolean exitFastPhotoData(Map<String, Set<String>> versionIdsByVertype, String forecastType) {
        for (Map.Entry<String, Set<String>> e : versionIdsByVertype.entrySet()) {
            // The caller's forecastType key is turned into "0" before loading. Other keys pass
            // through unchanged.
            if (sources(forecastType.equals(e.getKey()) ? FORECAST : e.getKey(), e.getValue()).length > 0) {
                // Returns at the first group that has any bill, without loading the rest.
                return true;
            }
        }
        return false;
    }

    /**
     * 没有源数据的版本编码
     */
    public static Set<String> validVrds(Set<Long> versionIds) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject version : QueryServiceHelper.query("mds_vrds", "id,number,vertype", new QFilter[] {new QFilter("id", "in", versionIds)})) {
            // Runs one load per version, using that version's own vertype.
            if (sources(version.getString("vertype"), Set.of(version.getString("id"))).length == 0) {
                numbers.add(version.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * 快照日志按版本加分录：已快照为A，否则为B
     */
    public static DynamicObject createPhotoLogEntry(DynamicObject fastphotolog, Set<Long> versionIds, Set<Long> processedIds) {
        for (Long versionId : versionIds) {
            DynamicObject entry = fastphotolog.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fcvrnnum", versionId);
            // photo adds version ids to the processed set, so a version with at least one
            // snapshotted bill is marked A.
            entry.set("result", processedIds.contains(versionId) ? "A" : "B");
        }
        return fastphotolog;
    }

    private static DynamicObject[] sources(String vertype, Collection<String> versionIds) {
        List<Long> ids = new ArrayList<>();
        versionIds.forEach(id -> ids.add(Long.valueOf(id)));
        // detailentity is requested for both entities. photo checks whether the loaded bill type
        // actually has it.
        return BusinessDataServiceHelper.load(FORECAST.equals(vertype) ? "mds_data" : "mds_plandata", "fcvrnnum,entryentity,dateentity,detailentity",
                new QFilter[] {new QFilter("fcvrnnum", "in", ids)});
    }

    private static void photo(DynamicObject[] bills, String coverflag, Set<Long> done) {
        // Today at midnight serves both to look up existing snapshots and as the stored photodate,
        // so the equality filter matches rows this code wrote earlier.
        Date today = DateUtil.getZeroTime(new Date());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            QFilter[] existing = {new QFilter("srcbillid", "=", bill.getPkValue()), new QFilter("photodate", "=", today)};
            if (QueryServiceHelper.exists(PHOTO, existing)) {
                // Without coverflag "1" (including null), a bill already snapshotted today is
                // skipped and is not added to done.
                if (!"1".equals(coverflag)) {
                    continue;
                }
                // Today's old rows are deleted before the new ones are built. The new rows are
                // saved only after every bill in the array has been processed.
                DeleteServiceHelper.delete(PHOTO, existing);
            }
            Object version = bill.getDynamicObject("fcvrnnum").getPkValue();
            // Bills with a detailentity property give one row per detail line. Other bills give
            // one row per entry per date column.
            if (bill.getDataEntityType().getProperty("detailentity") != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection("detailentity")) {
                    rows.add(row(bill, version, row.get("materialid"), null, row.getDate("datenode"), row.getBigDecimal("fcqty"), today));
                }
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    for (DynamicObject date : bill.getDynamicObjectCollection("dateentity")) {
                        // Delivery columns are excluded. For example, 3 entries and 4 non-delivery
                        // columns give 12 rows.
                        if (!date.getBoolean("deliverycolumn")) {
                            // Each date column names, through fieldkey, the entry field that holds
                            // its quantity, so the quantity is read from that field.
                            rows.add(row(bill, version, row.get("material"), row.get("prodorg"), date.getDate("targetdate"),
                                    row.getBigDecimal(date.getString("fieldkey")), today));
                        }
                    }
                }
            }
            // The casts require Long primary keys for both the bill and its version.
            done.add((Long) bill.getPkValue());
            done.add((Long) version);
        }
        // All rows for the whole array are saved in a single call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * prodorg is null for rows built from detail lines.
     */
    private static DynamicObject row(DynamicObject bill, Object version, Object material, Object prodorg, Date date, BigDecimal qty, Date today) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PHOTO);
        row.set("fcvrnnum", version);
        row.set("srcbillid", bill.getPkValue());
        row.set("material", material);
        row.set("prodorg", prodorg);
        row.set("targetdate", date);
        row.set("qty", qty);
        row.set("photodate", today);
        return row;
    }
}
