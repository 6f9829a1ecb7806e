/*
 * Builds the sample set of a probability log. The log's samples are always replaced, while its
 * records and results are cleared only when clear is set. Each sample entry row of the definition
 * fetches source samples with its own filter and sort, plus filters taken from the log's workbench
 * fields. A source row already taken by an earlier entry row is skipped, so earlier entry rows
 * win. The copies are saved together and the log is set to status B.
 */
package kd.mmc.mds.common.probability.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.probability.util.ProbabilityUtil;

/**
 * 获取样本：按日志的工作台筛选与定义样本分录的条件、排序取样本，完成后日志状态B（已获取样本）
 */
public class ProbabilityFetchSampleTask extends ProbabilityTaskSupport {

    @Override
    protected void run(DynamicObject log, boolean clear, Map<String, Object> data) {
        Object logId = log.getPkValue();
        if (clear) {
            deleteOfLog(RECORD, logId);
            deleteOfLog(RESULT, logId);
        }
        deleteOfLog(SAMPLE, logId);
        DynamicObject def = calDef(log);
        List<QFilter> filters = logFilters(log);
        Set<Object> taken = new HashSet<>();
        List<DynamicObject> samples = new ArrayList<>();
        for (DynamicObject row : defRows(def, "sampleentryentity")) {
            for (DynamicObject src : fetch(SAMPLE, filters, row == null ? null : row.getString("spselectfilterval"),
                    row == null ? null : row.getString("spsortval"))) {
                if (taken.add(src.getPkValue())) {
                    samples.add(copyToLog(src, logId));
                }
            }
        }
        SaveServiceHelper.save(samples.toArray(new DynamicObject[0]));
        setCalStatus(log, "B");
    }

    /** 日志上有值的筛选（客户、机型等）限制样本上的同名字段 */
    private static List<QFilter> logFilters(DynamicObject log) {
        List<QFilter> filters = new ArrayList<>();
        for (String field : ProbabilityUtil.LOG_FILTER_FIELDS) {
            Object value = log.get(field);
            List<Object> pks = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                // For a multi-select value, the selected keys are read from each row's
                // fbasedataid.
                pks = ((DynamicObjectCollection) value).stream().map(r -> r.get("fbasedataid")).collect(Collectors.toList());
            } else if (value instanceof List) {
                pks.addAll((List<?>) value);
            } else if (value != null) {
                pks.add(value);
            }
            // Reference objects are reduced to primary keys so the in filter compares ids.
            pks.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            // A field filters only when it has values and the sample entity has a property with
            // that name. Otherwise it is left out instead of making the query fail.
            if (!pks.isEmpty() && MetadataServiceHelper.getDataEntityType(SAMPLE).getProperty(field) != null) {
                filters.add(new QFilter(field, "in", pks));
            }
        }
        return filters;
    }
}
