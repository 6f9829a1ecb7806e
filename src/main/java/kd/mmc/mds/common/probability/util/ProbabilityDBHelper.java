package kd.mmc.mds.common.probability.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 样本表（t_mds_sample）与样本历史表（t_mds_samplehisrecord）的用户选中标记：fid行、flogid日志、fuse是否选用
 */
public class ProbabilityDBHelper {
    private static final DBRoute ROUTE = new DBRoute("scm");

    /** 清除日志下全部行的选用标记 */
    public static void clearUserSelectField(Long logId, String table) {
        DB.execute(ROUTE, "update " + table + " set fuse = '0' where flogid = ?", new Object[] {logId});
    }

    /** 标记选用行 */
    public static void updateUserSelectField(Set<Long> ids, String table) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DB.execute(ROUTE, "update " + table + " set fuse = '1' where fid in (" + String.join(",", Collections.nCopies(ids.size(), "?"))
                + ")", ids.toArray());
    }

    /** 新取数的行登记到日志下，默认选用 */
    public static void addRows(Long logId, Collection<Long> ids, String table) {
        List<Object[]> params = new ArrayList<>();
        for (Long id : ids) {
            params.add(new Object[] {id, logId});
        }
        DB.executeBatch(ROUTE, "insert into " + table + " (fid, flogid, fuse) values (?, ?, '1')", params);
    }

    public static void deleteRows(Long logId, String table) {
        DB.execute(ROUTE, "delete from " + table + " where flogid = ?", new Object[] {logId});
    }

    /** 日志下选用的行 */
    public static Set<Long> getUserSelectIds(Long logId, String table) {
        Set<Long> ids = new HashSet<>();
        try (DataSet rows = DB.queryDataSet(ProbabilityDBHelper.class.getName(), ROUTE,
                "select fid from " + table + " where flogid = ? and fuse = '1'", new Object[] {logId})) {
            for (Row row : rows) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }
}
