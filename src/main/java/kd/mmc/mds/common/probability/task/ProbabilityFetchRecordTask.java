/*
 * Builds the history records of a probability log. The log's existing records and results are
 * cleared first. Then each history entry row of the definition fetches source records using that
 * row's filter and sort. When contrast pairs are defined, a record is taken only if some sample of
 * the log matches every pair, and it is linked to the first such sample. Each source record is
 * copied at most once across all entry rows. The copies are saved together and the log is set to
 * status D.
 */
package kd.mmc.mds.common.probability.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 获取历史：为选用的样本按样本与历史的对照字段取历史使用数据，按定义历史分录的条件、排序，完成后日志状态D（已获取历史）
 */
public class ProbabilityFetchRecordTask extends ProbabilityTaskSupport {

    @Override
    protected void run(DynamicObject log, boolean clear, Map<String, Object> data) {
        Object logId = log.getPkValue();
        deleteOfLog(RECORD, logId);
        deleteOfLog(RESULT, logId);
        DynamicObject def = calDef(log);
        String contrastVal = def.getString("samplehistoryfilterval");
        // The JSON is an array of pairs: a sample field first, then the matching history field.
        // When it is empty, every fetched record is taken and none is linked to a sample.
        List<String[]> contrast = StringUtils.isEmpty(contrastVal) ? Collections.emptyList() : JSON.parseArray(contrastVal, String[].class);
        List<DynamicObject> samples = ofLog(SAMPLE, logId, true);
        List<DynamicObject> records = new ArrayList<>();
        List<Object> taken = new ArrayList<>();
        for (DynamicObject row : defRows(def, "historyentryentity")) {
            for (DynamicObject src : fetch(RECORD, new ArrayList<>(), row == null ? null : row.getString("hpselectfilterval"),
                    row == null ? null : row.getString("hpsortval"))) {
                DynamicObject sample = contrast.isEmpty() ? null : samples.stream()
                        .filter(s -> contrast.stream().allMatch(c -> QFilter.equalValues(s.get(c[0]), src.get(c[1])))).findFirst().orElse(null);
                if ((contrast.isEmpty() || sample != null) && !taken.contains(src.getPkValue())) {
                    taken.add(src.getPkValue());
                    DynamicObject record = copyToLog(src, logId);
                    record.set("sample", sample);
                    records.add(record);
                }
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        setCalStatus(log, "D");
    }
}
