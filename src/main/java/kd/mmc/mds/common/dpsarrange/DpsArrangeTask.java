/*
 * Rebuilds the mds_dpsarrange result of one setting. It checks the setting, deletes the setting's
 * earlier results, then sums the demand detail of the setting's SOP version per material and date
 * node into the entry rows of one new header. The outcome goes back through feedbackCustomdata,
 * either as failed with a message or as the count of rows written, never as a thrown exception.
 */
package kd.mmc.mds.common.dpsarrange;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 待排表计算任务：参数dpsArrangeSetID（待排表设置）、customerRun。
 * 取设置的SOP版本的需求明细，按物料、日期汇总为该设置的待排表（mds_dpsarrange），替换上次的结果。
 */
public class DpsArrangeTask extends AbstractTask {
    private static final DBRoute PUR = new DBRoute("pur");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(params.get("dpsArrangeSetID"), "mds_dpsarrangeset");
        Map<String, Object> result = new HashMap<>();
        // The setting must exist, have status C and have enable "1"; otherwise the caller gets a
        // failed entry in the custom data, and nothing is deleted or saved.
        if (set == null || !"C".equals(set.getString("status")) || !"1".equals(set.getString("enable"))) {
            result.put("failed", ResManager.loadKDString("待排表设置不存在、未审核或未启用。", "DpsArrangeTask_0", "mmc-mds-common"));
            feedbackCustomdata(result);
            return;
        }
        // Earlier results for this setting are deleted before the new header is built, so a
        // finished run leaves only the latest result for the setting.
        DeleteServiceHelper.delete("mds_dpsarrange", new QFilter[] {new QFilter("arrangeset", "=", set.getPkValue())});
        DynamicObject arrange = BusinessDataServiceHelper.newDynamicObject("mds_dpsarrange");
        arrange.set("arrangeset", set);
        arrange.set("sopvrds", set.get("sopvrds"));
        arrange.set("calctime", new Date());
        DynamicObjectCollection rows = arrange.getDynamicObjectCollection("entryentity");
        DynamicObject sop = set.getDynamicObject("sopvrds");
        // Demand is the mds_data record whose fcvrnnum is the SOP version. With no version or no
        // such record, the header is still saved with no rows and the count is 0.
        DynamicObject demand = sop == null ? null : BusinessDataServiceHelper.loadSingle("mds_data", "id",
                new QFilter[] {new QFilter("fcvrnnum", "=", sop.getPkValue())});
        if (demand != null) {
            // Produces one row per material and date node: two detail lines of 5 and 3 for the
            // same pair become one entry with qty 8, ordered by material and then by date.
            DataSet data = DB.queryDataSet("DpsArrangeTask", PUR, "select fmaterialid, fdatenode, sum(ffcqty) fqty from t_mds_fcdatadtlent "
                    + "where fid = ? group by fmaterialid, fdatenode order by fmaterialid, fdatenode", new Object[] {demand.getPkValue()});
            for (Row row : data) {
                DynamicObject entry = rows.addNew();
                entry.set("material", row.getLong("fmaterialid"));
                entry.set("datenode", row.getDate("fdatenode"));
                entry.set("qty", row.getBigDecimal("fqty"));
            }
            data.close();
        }
        SaveServiceHelper.save(new DynamicObject[] {arrange});
        result.put("count", rows.size());
        feedbackCustomdata(result);
    }
}
