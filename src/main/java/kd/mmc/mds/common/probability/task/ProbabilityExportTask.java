/*
 * Exports a log's probability results to an xlsx workbook and publishes it through the temporary
 * file cache. The columns are every non-collection property of the result entity except id and
 * logid, headed by their localized display names. Each result becomes one row in the same column
 * order. The workbook is saved under the log number with a timeout of 3600 passed to saveAsUrl,
 * and the returned URL goes back to the caller in data under exportUrl.
 */
package kd.mmc.mds.common.probability.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 引出日志的概率结果为Excel，放入临时文件缓存，回报exportUrl
 */
public class ProbabilityExportTask extends ProbabilityTaskSupport {

    @Override
    protected void run(DynamicObject log, boolean clear, Map<String, Object> data) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(RESULT);
        List<DynamicProperty> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry collections cannot fit in a single cell, so they are excluded along with the
            // two key columns.
            if (!"id".equals(p.getName()) && !"logid".equals(p.getName()) && !((DynamicProperty) p).isCollection()) {
                columns.add((DynamicProperty) p);
            }
        }
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(ResManager.loadKDString("概率结果", "ProbabilityExportTask_0", "mmc-mds-common"));
            Row head = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                head.createCell(i).setCellValue(columns.get(i).getDisplayName().getLocaleValue());
            }
            // Row 0 holds the headers, so data starts at row 1.
            int r = 1;
            for (DynamicObject result : ofLog(RESULT, log.getPkValue(), false)) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < columns.size(); i++) {
                    Object v = result.get(columns.get(i).getName());
                    // BigDecimal, Integer and Long values become numeric cells. A reference value
                    // shows its name field, null gives an empty cell, and anything else uses
                    // toString.
                    if (v instanceof BigDecimal || v instanceof Integer || v instanceof Long) {
                        row.createCell(i).setCellValue(((Number) v).doubleValue());
                    } else {
                        row.createCell(i).setCellValue(v instanceof DynamicObject ? ((DynamicObject) v).getString("name")
                                : v == null ? "" : v.toString());
                    }
                }
            }
            // The whole workbook is written to memory before its bytes are handed to the cache. An
            // IOException is rethrown as UncheckedIOException.
            book.write(out);
            data.put("exportUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    log.getString("number") + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 3600));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
