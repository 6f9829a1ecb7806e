/*
 * Shared helpers for demand plan data: plan scopes for an org or material, default configurations
 * on the form's material rows, current mutex holders as bos_datalock objects, and upkeep of a
 * version's parent plan (mds_mdsplandata) and per-user input bills (mds_mdsplandatamulti). Parent
 * and user bills share date columns, which are dateentity rows whose fieldkey names a quantity
 * field on entryentity rows. clearHistoryDateAndSave drops past columns from both bill types.
 * loadParentDateentity and createNewDate let a user bill copy columns its parent has, and
 * createChildPlanData creates the user bill (mdsid 0) that loadParentDateentity looks for. Each
 * method loads and saves on its own; none holds state.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

/**
 * 计划数据公共方法
 */
public class FCPlanDataHelper {
    private static final String PLANSCOPE = "mds_planscope";
    private static final String CONFIG = "bd_configuredcode";
    private static final String MDSPLANDATA = "mds_mdsplandata";
    private static final String MULTI = "mds_mdsplandatamulti";

    /**
     * 组织的默认计划范围，没有时为null
     */
    public static Long getDefaultPlanScopeId(long prodorgId) {
        // Only an enabled scope (enable "1") flagged as default counts. If several match, queryOne
        // returns a single one of them.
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
            // A scope with several entry rows for the material can come back more than once. The
            // contains check keeps each id once, in query order.
            if (!ids.contains(scope.getLong("id"))) {
                ids.add(scope.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 配置ID为空的物料行：取物料的默认配置，没有时取物料的标准配置
     */
    public static void setMaterialDefaultConfig(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject material = rows.get(i).getDynamicObject("material");
            // Rows without a material, or with a configuration already set, are skipped, so an
            // existing choice is never overwritten.
            if (material == null || rows.get(i).getDynamicObject("configid") != null) {
                continue;
            }
            DynamicObject config = QueryServiceHelper.queryOne(CONFIG, "id", new QFilter[] {
                    new QFilter("material", "=", material.getPkValue()), new QFilter("isdefault", "=", true)});
            if (config == null) {
                config = QueryServiceHelper.queryOne(CONFIG, "id", new QFilter[] {
                        new QFilter("material", "=", material.getPkValue()), new QFilter("isstandard", "=", true)});
            }
            if (config != null) {
                // A row whose material has neither a default nor a standard configuration keeps an
                // empty configuration.
                view.getModel().setValue("configid", config.getLong("id"), i);
            }
        }
    }

    /**
     * 读取数据当前的锁（不申请锁），每把锁的user为持有人
     */
    public static DynamicObject[] getDatasLocks(List<Object> dataIds, String entityNumber, String opKey) {
        List<DynamicObject> locks = new ArrayList<>();
        for (Object id : dataIds) {
            // getHolder only reads the current holder; nothing is locked or released here.
            // Unlocked ids are left out, so the array can be shorter than dataIds.
            String holder = MutexHelper.getHolder(entityNumber, id, opKey);
            if (holder == null) {
                continue;
            }
            DynamicObject user = BusinessDataServiceHelper.loadSingle(holder, "bos_user");
            if (user == null) {
                user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", Long.valueOf(holder));
                user.set("name", holder);
            }
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bos_datalock");
            lock.set("dataid", id);
            lock.set("user", user);
            locks.add(lock);
        }
        return locks.toArray(new DynamicObject[0]);
    }

    /**
     * 清理历史日期并保存：版本的需求计划及其录入人单据删除今天以前的日期列（收货列除外），列上数量清零
     */
    public static void clearHistoryDateAndSave(Object fcvrnnumValue) {
        if (!(fcvrnnumValue instanceof DynamicObject)) {
            return;
        }
        // Today at midnight is the cutoff, so today's column is kept and only earlier dates are
        // removed.
        Date today = DateUtil.getZeroTime(new Date());
        QFilter filter = new QFilter("fcvrnnum", "=", ((DynamicObject) fcvrnnumValue).getPkValue());
        for (String entity : new String[] {MDSPLANDATA, MULTI}) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "fcvrnnum,entryentity,dateentity", new QFilter[] {filter})) {
                List<DynamicObject> past = new ArrayList<>();
                for (DynamicObject date : bill.getDynamicObjectCollection("dateentity")) {
                    // Delivery columns are always kept. Each past column's field is set to zero on
                    // every row before the column is removed, so no quantity is left on a field
                    // without a column.
                    if (!date.getBoolean("deliverycolumn") && date.getDate("targetdate").before(today)) {
                        past.add(date);
                        bill.getDynamicObjectCollection("entryentity").forEach(row -> row.set(date.getString("fieldkey"), BigDecimal.ZERO));
                    }
                }
                // Bills without past columns are not saved.
                if (!past.isEmpty()) {
                    bill.getDynamicObjectCollection("dateentity").removeAll(past);
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                }
            }
        }
    }

    /**
     * 版本需求计划（父单据）的日期列，当前录入人单据已有的日期除外；没有父单据时为null
     */
    public static DynamicObjectCollection loadParentDateentity(Object fcvrnnumValue) {
        // A value that is not a DynamicObject, including null, gives null, the same result as a
        // version without a parent.
        if (!(fcvrnnumValue instanceof DynamicObject)) {
            return null;
        }
        Object versionId = ((DynamicObject) fcvrnnumValue).getPkValue();
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(MDSPLANDATA, "dateentity",
                new QFilter[] {new QFilter("fcvrnnum", "=", versionId)});
        if (parent == null) {
            return null;
        }
        // The user's own bill is the current user's mds_mdsplandatamulti for this version with
        // mdsid 0, the kind createChildPlanData saves.
        DynamicObject own = BusinessDataServiceHelper.loadSingle(MULTI, "dateentity", new QFilter[] {new QFilter("fcvrnnum", "=", versionId),
                new QFilter("creator", "=", RequestContext.get().getCurrUserId()), new QFilter("mdsid", "=", 0)});
        DynamicObjectCollection dates = parent.getDynamicObjectCollection("dateentity");
        if (own != null) {
            List<Date> owned = new ArrayList<>();
            own.getDynamicObjectCollection("dateentity").forEach(d -> owned.add(d.getDate("targetdate")));
            // Columns are matched on target date only. Removal works on the parent's loaded
            // collection, which is not saved here, so the result is the set of parent columns the
            // user bill lacks.
            dates.removeIf(d -> owned.contains(d.getDate("targetdate")));
        }
        return dates;
    }

    /**
     * 按父单据的日期列新建一行日期列
     */
    public static DynamicObject createNewDate(DynamicObject parentDateRow, DynamicObjectType dateentityType) {
        // Only fieldkey, target date, delivery flag and seq are copied, so the new column points
        // at the same quantity field as the parent's column.
        DynamicObject row = new DynamicObject(dateentityType);
        for (String field : new String[] {"fieldkey", "targetdate", "deliverycolumn", "seq"}) {
            row.set(field, parentDateRow.get(field));
        }
        return row;
    }

    /**
     * 打开编辑前将已确认（C）的需求计划改回暂存（A），可重复调用
     */
    public static void changeConfirmationStatus(Object mdsplandataId, IFormView view) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(mdsplandataId, MDSPLANDATA);
        // Only status C is changed; bills in any other status, or missing bills, are left alone. A
        // second call therefore saves nothing.
        if (bill != null && "C".equals(bill.getString("billstatus"))) {
            bill.set("billstatus", "A");
            SaveServiceHelper.update(bill);
        }
    }

    /**
     * 为版本与录入人新建并保存录入人单据（mdsid为0），返回其主键
     */
    public static Object createChildPlanData(Object fcvrnnumPk, String userId) {
        // billno copies the version number and org comes from the parent plan; a missing version
        // or parent leaves those fields null. userId must be numeric text. The key assigned by
        // save is read back from the new object.
        DynamicObject version = BusinessDataServiceHelper.loadSingle(fcvrnnumPk, "mds_vrds");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(MDSPLANDATA, "org", new QFilter[] {new QFilter("fcvrnnum", "=", fcvrnnumPk)});
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject(MULTI);
        child.set("fcvrnnum", version);
        child.set("billno", version == null ? null : version.getString("number"));
        child.set("org", parent == null ? null : parent.get("org"));
        child.set("creator", Long.valueOf(userId));
        child.set("mdsid", 0L);
        child.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {child});
        return child.getPkValue();
    }
}
