/*
 * Shared helpers for the probability workbench and its logs. The form helpers clear change marks,
 * point a filter grid at an entity, and list duplicate combo values by caption. Filter JSON
 * becomes a QFilter through a built FilterBuilder. CreateProbabilityLog and updateProbabilityLog
 * both go through fillLog. It copies the calculation definition, organisation, workbench filters
 * and result filter onto the log and saves it. The create path returns the log's key after that
 * save.
 */
package kd.mmc.mds.common.probability.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * 概率计算与备货公共方法
 */
public class ProbabilityUtil {

    /** 概率计算日志 */
    public static final String PROBABILITYLOG = "mds_probabilitylog";
    /** 工作台筛选字段（去掉后缀_filter）即日志及样本上的同名字段 */
    public static final String[] LOG_FILTER_FIELDS = {"customer", "actype", "checktype", "projectstate", "biztype",
            "cabinconfig", "polarisstatus", "card", "backupproject"};

    /**
     * 清除集合中每行所列属性的变更标记，关闭时不再提示保存
     */
    public static void setBizChanged(DynamicObject dataEntity, String collectionKey, List<String> propertyKeys) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(collectionKey);
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            for (String key : propertyKeys) {
                DynamicProperty p = row.getDataEntityType().getProperty(key);
                if (p != null) {
                    // Each row's ordinal is looked up from its own type, and keys missing from
                    // that type are skipped.
                    row.getDataEntityState().setBizChanged(p.getOrdinal(), false);
                }
            }
        }
    }

    /**
     * 过滤控件指向实体，可过滤字段为实体的全部字段
     */
    public static void initFilterGridByNumber(String entityNumber, FilterGrid grid) {
        grid.setEntityNumber(entityNumber);
        // With an empty entity number the grid's entity is still set, but its filter fields are
        // left unchanged.
        if (StringUtils.isNotEmpty(entityNumber)) {
            List<String> fields = new ArrayList<>(MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields().keySet());
            fields.remove("id");
            grid.setFilterFields(fields);
        }
    }

    /**
     * 列fieldKey中出现多次的值的显示名称
     */
    public static List<String> getRepeatField(DynamicObjectCollection rows, String comboItemsJson, String fieldKey) {
        // LinkedHashMap keeps duplicates in order of first appearance; empty values are not
        // counted.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String value = row.getString(fieldKey);
            if (StringUtils.isNotEmpty(value)) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        List<ComboItem> items = getComboItemList(comboItemsJson);
        // Only values seen at least twice are returned. They are shown by caption when combo JSON
        // is given, and as raw values when it is null.
        return counts.entrySet().stream().filter(e -> e.getValue() > 1)
                .map(e -> items == null ? e.getKey() : getComboItemName(items, e.getKey())).collect(Collectors.toList());
    }

    public static List<ComboItem> getComboItemList(String json) {
        return json == null ? null : JSON.parseArray(json, ComboItem.class);
    }

    public static String getComboItemName(List<ComboItem> items, String value) {
        // A matching item without a caption, or no matching item at all, falls back to the raw
        // value.
        for (ComboItem item : items) {
            if (StringUtils.equals(item.getValue(), value)) {
                return item.getCaption() == null ? value : item.getCaption().getLocaleValue();
            }
        }
        return value;
    }

    /**
     * 按实体解析过滤条件JSON，返回已构建的FilterBuilder
     */
    public static FilterBuilder getFilterBuilder(String filterConditionJson, String entityNumber) {
        // Blank JSON gives an empty condition. An empty entity number builds without an entity
        // type.
        FilterCondition condition = StringUtils.isBlank(filterConditionJson) ? new FilterCondition()
                : SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(StringUtils.isEmpty(entityNumber) ? null
                : MetadataServiceHelper.getDataEntityType(entityNumber), condition, true);
        builder.setUserService(new UserService());
        // The filter is built here, so callers can read getQFilter and getFilterString directly.
        builder.buildFilter(false);
        return builder;
    }

    public static QFilter getQFilter(String filterConditionJson, String entityNumber) {
        return getFilterBuilder(filterConditionJson, entityNumber).getQFilter();
    }

    /**
     * 按工作台筛选条件新建概率计算日志；未选计算定义时失败返回null
     */
    public static Long CreateProbabilityLog(Long calDefId, Map<String, Object> params) {
        // A null or 0 definition id means none was chosen, and no log is created.
        if (calDefId == null || calDefId == 0L) {
            return null;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(PROBABILITYLOG);
        // The number comes from the log entity's code rule. calstatus starts at A; sample fetching
        // later sets B and history fetching sets D.
        log.set("number", CodeRuleServiceHelper.getNumber(PROBABILITYLOG, log, null));
        log.set("calstatus", "A");
        fillLog(log, calDefId, params);
        return (Long) log.getPkValue();
    }

    /**
     * 按工作台筛选条件改写日志
     */
    public static Long updateProbabilityLog(Long calDefId, long logId, Map<String, Object> params) {
        DynamicObject log = ProbabilityLog(logId);
        // Passing a null definition id keeps the log's current definition.
        fillLog(log, calDefId == null ? log.getLong("probabilitycaldef.id") : calDefId, params);
        return logId;
    }

    private static void fillLog(DynamicObject log, Long calDefId, Map<String, Object> params) {
        DynamicObject calDef = BusinessDataServiceHelper.loadSingle(calDefId, "mds_probabilitycaldef");
        log.set("probabilitycaldef", calDef);
        // The algorithm is copied from the definition, and is null when the definition is not
        // found.
        log.set("algorithmdef", calDef == null ? null : calDef.get("algorithmdef"));
        log.set("org", params.get("curorg"));
        for (String field : LOG_FILTER_FIELDS) {
            Object value = params.get(field + "_filter");
            // Collection values, such as multi-select rows, are stored as their fbasedataid
            // values. Single values are stored as given, so a null filter value clears the field.
            log.set(field, value instanceof Collection ? ((Collection<?>) value).stream()
                    .map(row -> ((DynamicObject) row).get("fbasedataid")).collect(Collectors.toList()) : value);
        }
        log.set("countdim", params.get("countdim_filter"));
        log.set("analysisdim", params.get("analysisdim_filter"));
        // 结果过滤条件
        DynamicObjectCollection resultRows = log.getDynamicObjectCollection("resultentryentity");
        // Result filter rows are rebuilt each time. A row is added only when the JSON yields a
        // QFilter, and it stores both the JSON and its readable string.
        resultRows.clear();
        String filterStr = (String) params.get("filterStr");
        FilterBuilder builder = getFilterBuilder(filterStr, (String) params.get("filterEntityNumber"));
        if (builder.getQFilter() != null) {
            DynamicObject row = resultRows.addNew();
            row.set("rpselectfilterval", filterStr);
            row.set("rpselectfilter", builder.getFilterString());
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    public static DynamicObject ProbabilityLog(Long logId) {
        return BusinessDataServiceHelper.loadSingle(logId, PROBABILITYLOG);
    }

    public static void updateHisUseCalcLogCalStatus(List<Object> ids, String status) {
        updateCalStatus("mds_hisusecalclog", ids, status);
    }

    public static void updateGeneralLogCalStatus(List<Object> ids, String status) {
        updateCalStatus("mds_generallog", ids, status);
    }

    private static void updateCalStatus(String entity, List<Object> ids, String status) {
        // Each log is loaded and updated on its own, and ids with no log are skipped.
        for (Object id : ids) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entity);
            if (log != null) {
                log.set("calstatus", status);
                SaveServiceHelper.update(log);
            }
        }
    }
}
