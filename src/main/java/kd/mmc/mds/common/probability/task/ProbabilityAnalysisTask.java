/*
 * Computes the analysis results of one probability log from its stored samples and history
 * records. Samples are first counted per sample-dimension key. Each record is then grouped by its
 * sample's dimension values followed by its own record-dimension values. Each group counts the
 * distinct samples it uses, against the count of its sample group. A record without a sample is
 * grouped on record dimensions alone and measured against the total number of samples. The log's
 * old results are deleted first, and the new ones are saved in one call in first-seen group order.
 */
package kd.mmc.mds.common.probability.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分析结果：按样本维度分组统计选用样本数，按样本维度+历史维度统计用到的样本数，占比率=用到的样本数/样本数×100
 */
public class ProbabilityAnalysisTask extends ProbabilityTaskSupport {

    @Override
    protected void run(DynamicObject log, boolean clear, Map<String, Object> data) {
        Object logId = log.getPkValue();
        deleteOfLog(RESULT, logId);
        DynamicObject def = calDef(log);
        List<String> sampleDims = dimensions(def, "sampleentryentity", "spselectdimensionval");
        List<String> recordDims = dimensions(def, "historyentryentity", "hpselectdimensionval");
        Map<List<Object>, Integer> sampleCounts = new HashMap<>();
        Map<Object, DynamicObject> samples = new HashMap<>();
        for (DynamicObject sample : ofLog(SAMPLE, logId, true)) {
            samples.put(sample.getPkValue(), sample);
            sampleCounts.merge(dimensionKey(sample, sampleDims), 1, Integer::sum);
        }
        int total = samples.size();
        Map<List<Object>, DynamicObject> results = new LinkedHashMap<>();
        Map<List<Object>, Set<Object>> uses = new HashMap<>();
        for (DynamicObject record : ofLog(RECORD, logId, true)) {
            // A record linked to a sample that was not loaded for this log is dropped. A record
            // whose sample id is 0 has no sample and is kept.
            DynamicObject sample = samples.get(record.getLong("sample.id"));
            if (record.getLong("sample.id") != 0 && sample == null) {
                continue;
            }
            List<Object> sampleKey = sample == null ? null : dimensionKey(sample, sampleDims);
            // The key is a list, so two groups with equal values in the same order map to the same
            // entry.
            List<Object> key = new ArrayList<>(sampleKey == null ? new ArrayList<>() : sampleKey);
            key.addAll(dimensionKey(record, recordDims));
            DynamicObject result = results.computeIfAbsent(key, k -> newResult(logId, sample, sampleDims, record, recordDims));
            // Uses are counted by sample key, or by the record's own key when there is no sample.
            // Two records of one sample therefore count once.
            uses.computeIfAbsent(key, k -> new HashSet<>()).add(sample == null ? record.getPkValue() : sample.getPkValue());
            int count = sampleKey == null ? total : sampleCounts.getOrDefault(sampleKey, 0);
            int used = uses.get(key).size();
            result.set("samplecount", count);
            result.set("usecount", used);
            // The counts are rewritten for every record of a group, so the last write holds the
            // final figures. With 3 used samples in a group of 8, probability is 3*100/8 = 37.50.
            // A count of zero gives 0.
            result.set("probability", count == 0 ? BigDecimal.ZERO
                    : BigDecimal.valueOf(used * 100L).divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP));
        }
        SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
    }

    private static DynamicObject newResult(Object logId, DynamicObject sample, List<String> sampleDims, DynamicObject record,
            List<String> recordDims) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT);
        result.set("logid", logId);
        for (String field : sampleDims) {
            result.set(field, sample == null ? null : sample.get(field));
        }
        for (String field : recordDims) {
            result.set(field, record.get(field));
        }
        return result;
    }
}
