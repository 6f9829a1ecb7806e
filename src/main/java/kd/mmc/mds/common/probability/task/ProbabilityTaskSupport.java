/*
 * Base class for probability calculation step tasks. execute loads the log named by
 * probabilitylog.id and hands it, with the clearProbability flag and a result map, to the
 * subclass's run. It then reports the map, plus failed on a RuntimeException, through
 * feedbackCustomdata. The static helpers give subclasses the shared pieces: loading the
 * calculation definition, reading or deleting rows of a log, fetching unassigned source rows with
 * a definition's filter and sort, copying them under the log, building dimension keys and setting
 * log status. SAMPLE, RECORD and RESULT name the sample, sample record and result entities.
 */
package kd.mmc.mds.common.probability.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 概率计算各步骤任务的公共部分：参数probabilitylog.id为日志，clearProbability为是否清除已算结果；出错时回报failed。
 * 样本数据表(mds_sample)与样本历史使用数据表(mds_samplerecord)中未挂日志的行为取数来源，取到的行复制一份挂在日志下。
 */
abstract class ProbabilityTaskSupport extends AbstractTask {
    static final String SAMPLE = "mds_sample";
    static final String RECORD = "mds_samplerecord";
    static final String RESULT = "mds_probabilityresult";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new HashMap<>();
        try {
            // A non-numeric id throws NumberFormatException inside the try, so it is reported as
            // failed. clear is true only for a Boolean TRUE parameter; the text "true" counts as
            // false.
            DynamicObject log = ProbabilityUtil.ProbabilityLog(Long.valueOf(String.valueOf(params.get("probabilitylog.id"))));
            if (log == null) {
                throw new KDBizException(ResManager.loadKDString("概率计算日志不存在。", "ProbabilityTaskSupport_0", "mmc-mds-common"));
            }
            run(log, Boolean.TRUE.equals(params.get("clearProbability")), data);
        } catch (RuntimeException e) {
            data.put("failed", e.getMessage());
        }
        feedbackCustomdata(data);
    }

    /**
     * run puts its results into data. If it throws, the entries already put are still reported,
     * along with failed.
     */
    protected abstract void run(DynamicObject log, boolean clear, Map<String, Object> data);

    static DynamicObject calDef(DynamicObject log) {
        DynamicObject def = BusinessDataServiceHelper.loadSingle(log.getLong("probabilitycaldef.id"), "mds_probabilitycaldef");
        if (def == null) {
            throw new KDBizException(ResManager.loadKDString("概率计算定义不存在。", "ProbabilityTaskSupport_1", "mmc-mds-common"));
        }
        return def;
    }

    /** 定义分录的各行，无行时按一行无条件处理 */
    static List<DynamicObject> defRows(DynamicObject def, String entry) {
        DynamicObjectCollection rows = def.getDynamicObjectCollection(entry);
        // A definition with no rows yields one null element, so callers still loop once, without a
        // condition row.
        return rows.isEmpty() ? Collections.singletonList(null) : rows;
    }

    static void deleteOfLog(String entity, Object logId) {
        // Deletes every row of the entity under the log, regardless of its use flag.
        DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("logid", "=", logId)});
    }

    static List<DynamicObject> ofLog(String entity, Object logId, boolean usedOnly) {
        QFilter filter = new QFilter("logid", "=", logId);
        if (usedOnly) {
            // usedOnly keeps only rows with use "1", the value copyToLog sets.
            filter.and("use", "=", "1");
        }
        // Wrapped in an ArrayList so callers can add, remove or sort.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, allFields(entity), new QFilter[] {filter})));
    }

    /** 实体的全部字段，整行加载 */
    static String allFields(String entity) {
        // Every field name from the entity's metadata, so loaded rows are complete for copyToLog.
        return String.join(",", MetadataServiceHelper.getDataEntityType(entity).getAllFields().keySet());
    }

    /** 来源行：未挂日志、满足条件，按排序字段[[字段, asc/desc]]排序 */
    static List<DynamicObject> fetch(String entity, List<QFilter> filters, String filterVal, String sortVal) {
        List<QFilter> all = new ArrayList<>(filters);
        // logid 0 marks rows not yet attached to a log. The definition's filter text is added only
        // when ProbabilityUtil.getQFilter returns a filter.
        all.add(new QFilter("logid", "=", 0L));
        QFilter condition = ProbabilityUtil.getQFilter(filterVal, entity);
        if (condition != null) {
            all.add(condition);
        }
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, allFields(entity),
                all.toArray(new QFilter[0]))));
        if (StringUtils.isNotEmpty(sortVal)) {
            // sortVal is JSON such as [["qty","desc"],["material","asc"]]. Keys are compared in
            // order and the first non-zero result decides; any direction other than desc sorts
            // ascending. Sorting happens in memory after loading.
            List<String[]> sorts = JSON.parseArray(sortVal, String[].class);
            rows.sort((a, b) -> {
                for (String[] sort : sorts) {
                    int c = QFilter.compareValues(a.get(sort[0]), b.get(sort[0]));
                    if (c != 0) {
                        return "desc".equalsIgnoreCase(sort[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return rows;
    }

    /** 复制来源行挂到日志下，默认选用 */
    static DynamicObject copyToLog(DynamicObject src, Object logId) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(src.getDataEntityType().getName());
        for (String name : src.getValueNames()) {
            DynamicProperty p = src.getDataEntityType().getProperty(name);
            // id and collection properties are skipped, so the copy gets its own key and no entry
            // rows. Names without a property in the type are still copied.
            if (!"id".equals(name) && (p == null || !p.isCollection())) {
                copy.set(name, src.get(name));
            }
        }
        copy.set("logid", logId);
        // use "1" marks the copy as chosen, which ofLog's usedOnly filter matches.
        copy.set("use", "1");
        return copy;
    }

    /** 维度字段（逗号分隔）上的取值，基础资料取主键 */
    static List<Object> dimensionKey(DynamicObject row, List<String> fields) {
        List<Object> key = new ArrayList<>();
        for (String field : fields) {
            Object v = row == null ? null : row.get(field);
            // Reference values are replaced by their primary key, so keys compare by id, for
            // example [1001, "A"]. A null row yields a null for every field.
            key.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return key;
    }

    static List<String> dimensions(DynamicObject def, String entry, String field) {
        // The first row with a non-empty value wins. Its text is split on commas without trimming,
        // so "a, b" yields "a" and " b".
        for (DynamicObject row : def.getDynamicObjectCollection(entry)) {
            if (StringUtils.isNotEmpty(row.getString(field))) {
                return Arrays.asList(row.getString(field).split(","));
            }
        }
        return Collections.emptyList();
    }

    static void setCalStatus(DynamicObject log, String status) {
        // Saved at once with update; the task classes use it to set a failed run's log to D.
        log.set("calstatus", status);
        SaveServiceHelper.update(log);
    }
}
