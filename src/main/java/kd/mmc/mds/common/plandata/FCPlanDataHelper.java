package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划数据公共方法
 */
public class FCPlanDataHelper {
    private static final String PLANSCOPE = "mds_planscope";

    /**
     * 组织的默认计划范围，没有时为null
     */
    public static Long getDefaultPlanScopeId(long prodorgId) {
        DynamicObject scope = QueryServiceHelper.queryOne(PLANSCOPE, "id", new QFilter[] {new QFilter("org", "=", prodorgId),
                new QFilter("isdefault", "=", true), new QFilter("enable", "=", "1")});
        return scope == null ? null : scope.getLong("id");
    }

    /**
     * 组织下包含该物料的可用计划范围
     */
    public static List<Long> getPlanScopeIds(long orgId, long materialId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scope : QueryServiceHelper.query(PLANSCOPE, "id", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("entryentity.material", "=", materialId), new QFilter("enable", "=", "1")})) {
            if (!ids.contains(scope.getLong("id"))) {
                ids.add(scope.getLong("id"));
            }
        }
        return ids;
    }
}
