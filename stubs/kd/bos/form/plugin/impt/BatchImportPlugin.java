// Stand-in for the Kingdee Cosmic platform: imports file rows into an entity in batches, with beforeSave, references and key fields.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {
    private String entity;

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The fields a user may choose as the key that finds an existing record: every field of the entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!"id".equals(p.getName())) {
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        return items;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * The host imports the rows of a file into the entity. A reference is {"number": …} or {"importprop": prop, prop: …};
     * a row whose key fields match a record overwrites it. Rows that fail are logged by their number (from 1).
     */
    public ImportLogger importData(String entityId, List<JSONObject> rows) {
        entity = entityId;
        ImportLogger logger = new ImportLogger();
        int size = Math.max(1, getBatchImportSize());
        for (int start = 0; start < rows.size(); start += size) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < rows.size() && i < start + size; i++) {
                batch.add(new ImportBillData(rows.get(i)));
            }
            beforeSave(batch, logger);
            for (int i = 0; i < batch.size(); i++) {
                save(batch.get(i).getData(), start + i + 1, logger);
            }
        }
        return logger;
    }

    private void save(JSONObject data, int rowNum, ImportLogger logger) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONObject && row.getDataEntityType().getProperty(e.getKey()) instanceof BasedataProp) {
                JSONObject ref = (JSONObject) value;
                String prop = ref.getString("importprop") == null ? "number" : ref.getString("importprop");
                value = BusinessDataServiceHelper.loadSingle(((BasedataProp) row.getDataEntityType().getProperty(e.getKey())).getBaseEntityId(),
                        "id", new QFilter[] {new QFilter(prop, "=", ref.get(prop))});
                if (value == null) {
                    logger.log(rowNum, e.getKey() + " " + ref.get(prop) + " 不存在。");
                    return;
                }
            }
            row.set(e.getKey(), value);
        }
        QFilter key = null;
        for (String field : getDefaultKeyFields().split(",")) {
            QFilter f = new QFilter(field.trim(), "=", row.get(field.trim()));
            key = key == null ? f : key.and(f);
        }
        DynamicObject old = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] {key});
        if (old != null) {
            for (String field : data.keySet()) {
                old.set(field, row.get(field));
            }
            row = old;
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
