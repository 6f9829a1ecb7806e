/*
 * Sets the fuse selection flag on rows of the sample or history table named by the caller.
 * clearUserSelectField resets every row of a log to '0' and updateUserSelectField sets the given
 * row ids to '1'.
 */
package kd.mmc.mds.common.probability.util;

import java.util.Collections;
import java.util.Set;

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
        // Builds one placeholder per id; three ids give "in (?,?,?)".
        DB.execute(ROUTE, "update " + table + " set fuse = '1' where fid in (" + String.join(",", Collections.nCopies(ids.size(), "?"))
                + ")", ids.toArray());
    }
}
