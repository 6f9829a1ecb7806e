/*
 * Builds forecast detail rows for a target forecast version from one or more source versions.
 * calculate resolves the source versions and their shares and checks that the target mds_data
 * header and at least one source header exist. sourceQty then scales and sums source quantities
 * per material/org key and date. Inside a new transaction the target's rows are optionally deleted
 * or read, new rows are batch-inserted and matched rows batch-updated, with base units looked up
 * by materialUnits. The "@@@"-joined key built in sourceQty must match the one built in
 * targetRows, or merge mode finds no existing rows.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 预测计算（数据集方式）：来源预测数据 × 比例 × 取值倍数，写入目标版本的预测数据明细t_mds_fcdatadtlent
 */
public class CalculateDataSetHandler {
    private static final DBRoute PUR = new DBRoute("pur");
    /**
     * Divisor that turns the entry's percentage share into a fraction.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * @param planPk 预测计算方案
     * @param planEntity 方案实体
     * @param changeway 1合并到目标已有数据，0先清空目标数据，其他直接新增
     * @return 写入的明细行数
     */
    public static Object calculate(Object planPk, String planEntity, String changeway, boolean flag) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planPk, planEntity);
        DynamicObject predversion = plan.getDynamicObject("predversion");
        DynamicObject forecast = plan.getDynamicObject("forecast");
        // 来源版本及占比
        Map<Long, BigDecimal> relations = new HashMap<>();
        // For source type mds_corl, each entry that has a source version adds its share scaled to
        // 10 decimals, so propt 25 gives 0.2500000000. A repeated source version keeps the share
        // of its last entry. Any other source type uses the forecast itself with share 1.
        if ("mds_corl".equals(plan.getString("sourcetype"))) {
            for (DynamicObject entry : forecast.getDynamicObjectCollection("entryentity")) {
                DynamicObject src = entry.getDynamicObject("srcvrnnum");
                if (src != null) {
                    relations.put((Long) src.getPkValue(), entry.getBigDecimal("propt").divide(HUNDRED, 10, RoundingMode.HALF_UP));
                }
            }
        } else {
            relations.put((Long) forecast.getPkValue(), BigDecimal.ONE);
        }
        // The target header is the mds_data record whose version is the plan's predversion. Its id
        // is the fid of every detail row written below.
        DynamicObject target = BusinessDataServiceHelper.loadSingle("mds_data", "id, fcvrnnum",
                new QFilter[] {new QFilter("fcvrnnum", "=", predversion.getPkValue())});
        List<Object> sourceIds = new ArrayList<>();
        for (DynamicObject data : BusinessDataServiceHelper.load("mds_data", "id, fcvrnnum",
                new QFilter[] {new QFilter("fcvrnnum", "in", new ArrayList<>(relations.keySet()))})) {
            sourceIds.add(data.getPkValue());
        }
        // This returns before any transaction opens, so with no target header or no source header
        // the target rows stay as they are, even in clear mode.
        if (target == null || sourceIds.isEmpty()) {
            return 0;
        }
        Map<String, Map<Date, BigDecimal>> sources = sourceQty(plan, predversion, relations, sourceIds);
        String sourcecode = forecast.getString("number");
        String cycletype = predversion.getString("cytype");
        Object fid = target.getPkValue();
        List<Object[]> adds = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        // requiresNew runs the delete and both batches in their own transaction. A
        // RuntimeException marks it for rollback, so a target cleared in mode 0 is restored if a
        // later step fails.
        TXHandle tx = TX.requiresNew("calculateDataSet");
        try {
            if ("0".equals(changeway)) {
                DB.execute(PUR, "delete from t_mds_fcdatadtlent where fid = ?", new Object[] {fid});
            }
            Map<String, Long> units = materialUnits(sources.keySet());
            // Only merge mode reads existing rows. After the delete in mode 0 an empty map is
            // used, so every computed value becomes an insert.
            Map<String, Object[]> existing = "1".equals(changeway) ? targetRows(fid) : Collections.emptyMap();
            for (Map.Entry<String, Map<Date, BigDecimal>> source : sources.entrySet()) {
                String[] key = source.getKey().split("@@@");
                Long material = Long.valueOf(key[0]);
                // A null production org is stored in the key as an empty trailing part, which
                // split drops: "1001@@@" yields one part, so org is 0.
                Long org = key.length == 2 ? Long.valueOf(key[1]) : 0L;
                for (Map.Entry<Date, BigDecimal> node : source.getValue().entrySet()) {
                    // Existing rows are matched on the key plus the date's epoch millis, so the
                    // date node must be identical to the millisecond after any weekly shift.
                    Object[] old = existing.get(source.getKey() + "@@@" + node.getKey().getTime());
                    if (old != null) {
                        // Merge adds the computed quantity to the existing one, so 20 on top of 15
                        // writes 35. It also overwrites cycle type, org, unit, fplangp 0 and the
                        // source number. Values follow the update statement's order, with the
                        // entry id last.
                        updates.add(new Object[] {node.getValue().add((BigDecimal) old[1]), cycletype, org,
                                units.get(key[0]), 0L, sourcecode, old[0]});
                    } else {
                        // New rows get a generated entry id, seq 0 and fplangp 0. Values follow
                        // the insert column list.
                        adds.add(new Object[] {fid, ORM.create().genLongId("mds_data.detailentity"), 0, material, cycletype,
                                node.getKey(), node.getValue(), org, units.get(key[0]), 0L, sourcecode});
                    }
                }
            }
            if (!adds.isEmpty()) {
                DB.executeBatch(PUR, "insert into t_mds_fcdatadtlent(fid,fentryid,fseq,fmaterialid,fcycletyped,fdatenode,ffcqty,"
                        + "fprodorg,fbaseunitid,fplangp,fqtysrc) values(?,?,?,?,?,?,?,?,?,?,?)", adds);
            }
            if (!updates.isEmpty()) {
                DB.executeBatch(PUR, "update t_mds_fcdatadtlent set ffcqty=?, fcycletyped=?, fprodorg=?, fbaseunitid=?, fplangp=?, "
                        + "fqtysrc=? where fentryid = ?", updates);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // Counts inserted plus updated rows; rows deleted in mode 0 are not counted.
        return adds.size() + updates.size();
    }

    /**
     * 来源数量按物料@@@生产组织、日期汇总：数量 × 占比 × 取值倍数；超出展望期的日期跳过，周版本移到版本的周起始日
     */
    private static Map<String, Map<Date, BigDecimal>> sourceQty(DynamicObject plan, DynamicObject predversion,
            Map<Long, BigDecimal> relations, List<Object> sourceIds) {
        // The horizon is now plus outlookperiod days, keeping the current time of day. Each date
        // node is tested against it with DateUtil.comp.
        Calendar outlook = Calendar.getInstance();
        outlook.add(Calendar.DATE, plan.getInt("outlookperiod"));
        BigDecimal mod = plan.getBigDecimal("mod");
        // Cycle type "1" marks a weekly version. Its date nodes are moved from the week's Monday
        // by the version's dayofweek, so every day of one week sums onto one node.
        boolean week = "1".equals(predversion.getString("cytype"));
        Map<String, Map<Date, BigDecimal>> map = new LinkedHashMap<>();
        // One placeholder is generated per source header id, so the IN list grows with the number
        // of sources.
        DataSet rows = DB.queryDataSet("calculateDataSetSource", PUR, "select cdl.fmaterialid, cdl.fdatenode, cdl.ffcqty, "
                + "cdl.fprodorg, cd.ffcvrnnum from t_mds_fcdatadtlent cdl join t_mds_fcdata cd on cdl.fid = cd.fid where cdl.fid in ("
                + String.join(",", Collections.nCopies(sourceIds.size(), "?")) + ")", sourceIds.toArray());
        for (Row row : rows) {
            Date datenode = row.getDate("fdatenode");
            if (DateUtil.comp(datenode, outlook.getTime())) {
                continue;
            }
            // The share is looked up by the row's version; a version not in the map counts with
            // share 1.
            BigDecimal percent = relations.getOrDefault(row.getLong("ffcvrnnum"), BigDecimal.ONE);
            // Zero and negative quantities count as zero. With a quantity of 40, a share of 0.25
            // and mod 2, the result is 20.
            BigDecimal fcqty = row.getBigDecimal("ffcqty").signum() > 0 ? row.getBigDecimal("ffcqty") : BigDecimal.ZERO;
            BigDecimal qty = fcqty.multiply(percent).multiply(mod);
            if (week) {
                datenode = DateUtil.getMondayOffset(DateUtil.findTheWeekMonday(datenode), predversion.getString("dayofweek"));
            }
            String prodorg = row.getString("fprodorg");
            String key = row.getString("fmaterialid") + "@@@" + (prodorg == null ? "" : prodorg);
            // Rows with the same material, org and date are summed, whether they come from
            // different source versions or from different days of one week. LinkedHashMap keeps
            // first-seen order for writing.
            map.computeIfAbsent(key, k -> new LinkedHashMap<>()).merge(datenode, qty, BigDecimal::add);
        }
        rows.close();
        return map;
    }

    /**
     * Maps material id text to base unit, read from t_bd_material on the base route. An empty key
     * set skips the query and returns an empty map. A material not found there writes a null unit.
     */
    private static Map<String, Long> materialUnits(Iterable<String> keys) {
        List<Object> ids = new ArrayList<>();
        keys.forEach(k -> ids.add(Long.valueOf(k.split("@@@")[0])));
        Map<String, Long> units = new HashMap<>();
        if (ids.isEmpty()) {
            return units;
        }
        DataSet rows = DB.queryDataSet("calculateDataSetUnit", DBRoute.base, "select fid, fbaseunit from t_bd_material where fid in ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
        for (Row row : rows) {
            units.put(row.getString("fid"), row.getLong("fbaseunit"));
        }
        rows.close();
        return units;
    }

    /**
     * 目标已有明细，按物料@@@生产组织@@@日期取第一行：{分录id, 数量}
     */
    private static Map<String, Object[]> targetRows(Object fid) {
        Map<String, Object[]> map = new HashMap<>();
        DataSet rows = DB.queryDataSet("calculateDataSetTarget", PUR,
                "select fentryid, fmaterialid, fdatenode, ffcqty, fprodorg from t_mds_fcdatadtlent where fid = ? order by fentryid",
                new Object[] {fid});
        for (Row row : rows) {
            String prodorg = row.getString("fprodorg");
            String key = row.getString("fmaterialid") + "@@@" + (prodorg == null ? "" : prodorg) + "@@@" + row.getDate("fdatenode").getTime();
            BigDecimal qty = row.getBigDecimal("ffcqty");
            // Rows arrive ordered by entry id and putIfAbsent keeps the first one. For duplicate
            // keys, only the lowest entry id is updated and the others are left untouched. A null
            // quantity counts as zero.
            map.putIfAbsent(key, new Object[] {row.getLong("fentryid"), qty == null ? BigDecimal.ZERO : qty});
        }
        rows.close();
        return map;
    }
}
