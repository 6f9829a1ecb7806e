/*
 * Looks up planning attributes of materials and keeps plan BOM names on mds_productfamily records.
 * Planning data is read from mds_materialplan by material key. Its product line reference supplies
 * the product family and the demand model strings, and its operator supplies the planner. The
 * product family is cached per material in a static map until reloadProductfamily clears it, while
 * the demand model and the planner are queried on every call. pkOf reduces an object or key to a
 * key or null. On a null key, getMaterialPlan, checkContainsPbom, getPBOMNameEdit and
 * getProductfamily return null, false or an empty string without querying.
 */
package kd.mmc.mds.common.productfamily;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 产品族定义公共方法：物料计划信息（计划员、产品线）、计划BOM（BOM类型为PBOM的产品族记录）及其名称
 */
public class ProductFamilyCommons {
    private static final String MDS_PRODUCTFAMILY = "mds_productfamily";
    /** 物料计划信息：material 物料，operator 计划员，manufacture 产品线（demandmodel 供计划模式，productfamily 产品族） */
    private static final String MATERIALPLAN = "mds_materialplan";
    private static final String PBOMNAMEEDIT = "pbomnameedit";
    private static final String PBOM = "PBOM";
    /** 物料 → 产品线-产品族 */
    private static final Map<Object, String> PRODUCTFAMILY_CACHE = new ConcurrentHashMap<>();

    private static Object pkOf(Object material) {
        Object pk = material instanceof DynamicObject ? ((DynamicObject) material).getPkValue() : material;
        // Null, the empty string and numeric zero all count as no key. Long 0 gives null, while
        // Long 12 stays 12.
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0 ? null : pk;
    }

    /**
     * 物料的物料计划信息，没有时为null
     */
    public static DynamicObject getMaterialPlan(Object material) {
        Object pk = pkOf(material);
        if (pk == null) {
            return null;
        }
        // Only id, material, operator and manufacture are loaded, so other plan fields are not
        // filled on the result.
        return BusinessDataServiceHelper.loadSingle(MATERIALPLAN, "id,material,operator,manufacture",
                new QFilter[] {new QFilter("material", "=", pk)});
    }

    /**
     * 计划BOM名称唯一：没有其他计划BOM的记录使用该名称
     */
    public static boolean checkPbomnameEditOnly(DynamicObject data, String pbomnameedit) {
        // With no data or an empty name, the check passes without querying.
        if (data == null || StringUtils.isEmpty(pbomnameedit)) {
            return true;
        }
        Object pbom = pkOf(data.get("materielpbom"));
        // The name counts as taken only by a record other than this one whose plan BOM differs.
        // Records sharing this plan BOM may reuse the name. Without a plan BOM the comparison uses
        // 0, so records whose plan BOM is 0 are excluded as well.
        QFilter filter = new QFilter(PBOMNAMEEDIT, "=", pbomnameedit).and("id", "!=", data.getPkValue())
                .and("materielpbom", "!=", pbom == null ? 0L : pbom);
        return !QueryServiceHelper.exists(MDS_PRODUCTFAMILY, new QFilter[] {filter});
    }

    /**
     * 物料已维护为计划BOM
     */
    public static boolean checkContainsPbom(Object pbomMaterialId) {
        Object pk = pkOf(pbomMaterialId);
        return pk != null && QueryServiceHelper.exists(MDS_PRODUCTFAMILY,
                new QFilter[] {new QFilter("materielitem", "=", pk).and("bomtype", "=", PBOM)});
    }

    /**
     * 保存前设置计划BOM名称：无BOM类型或计划BOM时清空，未填时取计划BOM的名称
     */
    public static void updatePBOMname(DynamicObject data, String bomtype, DynamicObject pbomMaterial) {
        if (data == null) {
            return;
        }
        // With no BOM type or plan BOM material the name is cleared. A name that is already filled
        // is kept, so it is not overwritten by the lookup.
        if (StringUtils.isEmpty(bomtype) || pbomMaterial == null) {
            data.set(PBOMNAMEEDIT, null);
        } else if (StringUtils.isEmpty(data.getString(PBOMNAMEEDIT))) {
            data.set(PBOMNAMEEDIT, getPBOMNameEdit(pbomMaterial.getPkValue()));
        }
    }

    /**
     * 计划BOM名称：已维护的计划BOM取其名称，否则取物料名称
     */
    public static String getPBOMNameEdit(Object pbomMaterialPk) {
        Object pk = pkOf(pbomMaterialPk);
        if (pk == null) {
            return "";
        }
        // A non-empty name on the PBOM record of this material wins. Otherwise the bd_material
        // name is used, and an unknown material gives an empty string.
        DynamicObject pbom = QueryServiceHelper.queryOne(MDS_PRODUCTFAMILY, PBOMNAMEEDIT,
                new QFilter[] {new QFilter("materielitem", "=", pk).and("bomtype", "=", PBOM)});
        if (pbom != null && StringUtils.isNotEmpty(pbom.getString(PBOMNAMEEDIT))) {
            return pbom.getString(PBOMNAMEEDIT);
        }
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "name", new QFilter[] {new QFilter("id", "=", pk)});
        return material == null ? "" : material.getString("name");
    }

    /**
     * 清空产品族缓存，取数时按物料重新加载
     */
    public static void reloadProductfamily() {
        PRODUCTFAMILY_CACHE.clear();
    }

    /**
     * 产品线-产品族
     */
    public static String getProductfamily(DynamicObject material) {
        Object pk = pkOf(material);
        if (pk == null) {
            return "";
        }
        // computeIfAbsent runs the plan lookup once per material key until the cache is cleared.
        return PRODUCTFAMILY_CACHE.computeIfAbsent(pk, k -> manufacture(material, "productfamily"));
    }

    /**
     * 归档计划员
     */
    public static DynamicObject getPlanUser(DynamicObject material) {
        DynamicObject plan = getMaterialPlan(material);
        return plan == null ? null : plan.getDynamicObject("operator");
    }

    /**
     * 产品线-供计划模式
     */
    public static String getSupmodel(DynamicObject material) {
        // Not cached, unlike getProductfamily; each call queries the plan again.
        return manufacture(material, "demandmodel");
    }

    /**
     * 归档计划员工号
     */
    public static String getPlanUserCode(DynamicObject material) {
        DynamicObject user = getPlanUser(material);
        return user == null ? "" : user.getString("number");
    }

    /**
     * 产品内码名称
     */
    public static String getOffering(DynamicObject material) {
        DynamicObject offering = material == null ? null : material.getDynamicObject("offeringcode");
        return offering == null ? "" : offering.getString("name");
    }

    /**
     * 计划BOM名称
     */
    public static String getPbomname(DynamicObject pbom) {
        // Receives the plan BOM material object; pkOf inside getPBOMNameEdit reduces it to its
        // key.
        return getPBOMNameEdit(pbom);
    }

    /**
     * 物料名称
     */
    public static String getItemname(DynamicObject material) {
        return material == null ? "" : material.getString("name");
    }

    private static String manufacture(DynamicObject material, String field) {
        DynamicObject plan = getMaterialPlan(material);
        DynamicObject manufacture = plan == null ? null : plan.getDynamicObject("manufacture");
        String value = manufacture == null ? null : manufacture.getString(field);
        // A missing plan, product line or field value each give an empty string, never null.
        return value == null ? "" : value;
    }
}
