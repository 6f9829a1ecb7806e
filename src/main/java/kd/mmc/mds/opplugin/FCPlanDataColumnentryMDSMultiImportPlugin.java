/*
 * During batch import of plan data bills, stamps every incoming bill with the importing user and
 * then deletes that user's existing mds_mdsplandatamulti bills for every version named in the
 * import. Only after that are the bills passed to the base class's beforeSave. A version given as
 * a reference object is resolved to an id through mds_vrds, and a plain value is used as it
 * stands. With fcvrnnum and creator as key fields, this makes an import replace the user's bills
 * for those versions.
 */
package kd.mmc.mds.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 需求计划录入人引入：引入的单据归当前录入人，并覆盖其在所引入版本下的全部单据
 */
public class FCPlanDataColumnentryMDSMultiImportPlugin extends BatchImportPlugin {
    private static final String MULTI = "mds_mdsplandatamulti";

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Object> versions = new HashSet<>();
        for (ImportBillData data : billdatas) {
            JSONObject bill = data.getData();
            // Ownership follows the importing user whatever the file says, and mdsid is reset to
            // 0.
            bill.put("creator", userId);
            bill.put("mdsid", 0L);
            Object version = versionOf(bill.get("fcvrnnum"));
            if (version != null) {
                versions.add(version);
            }
        }
        // Deletion runs only when at least one version was resolved, so no filter with an empty
        // value list is sent.
        if (!versions.isEmpty()) {
            DeleteServiceHelper.delete(MULTI, new QFilter[] {new QFilter("fcvrnnum", "in", versions), new QFilter("creator", "=", userId)});
        }
        super.beforeSave(billdatas, logger);
    }

    /**
     * 同一录入人同一版本只有一张单据
     */
    @Override
    public String getDefaultKeyFields() {
        return "fcvrnnum,creator";
    }

    /**
     * A reference object names the field to match in its importprop, or number by default, and
     * carries the value under that field. For example, {"importprop":"name","name":"V1"} queries
     * name = V1. When no version matches, the result is null, and that version's bills are not
     * deleted.
     */
    private static Object versionOf(Object value) {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject ref = (JSONObject) value;
        String prop = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
        DynamicObject version = QueryServiceHelper.queryOne("mds_vrds", "id", new QFilter[] {new QFilter(prop, "=", ref.get(prop))});
        return version == null ? null : version.get("id");
    }
}
