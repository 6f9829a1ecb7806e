/*
 * Copies source bills into mds_orderpooldata using a field mapping read from the data source.
 * entryOf picks at most one source entry from the mapping; start then writes one pool record per
 * row of that entry, or one per bill when there is no entry. Each pool record remembers its source
 * bill and row, and that pair is checked against saved pool data, so a bill row already in the
 * pool is skipped on later runs. Results go back through the caller's successIds and errors, and
 * all new records are saved in one call at the end.
 */
package kd.mmc.mds.common.orderpool.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 订单池数据写入：按数据源（mrp_resource_dataconf_rgt）的单据字段映射（mrp_billfieldtransfer）把源单复制为订单池数据
 */
public class OrderPoolDataOp {
    private static final String POOL = "mds_orderpooldata";

    /**
     * 复制源单：映射含分录字段（如billentry.material）时每个分录行生成一行订单池数据，否则每张源单一行；
     * 已在订单池中的源单行跳过。有新数据写入的源单记入successIds，失败的记入errors
     */
    public void start(Long dataconfId, List<Long> sourceBillIds, Set<Long> successIds, Map<Long, String> errors) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(dataconfId, "mrp_resource_dataconf_rgt");
        DynamicObject transfer = conf == null ? null : conf.getDynamicObject("billfieldtransfer");
        if (transfer == null || transfer.getDynamicObject("srcbill") == null) {
            String error = ResManager.loadKDString("数据源未设置实体字段映射。", "OrderPoolDataOp_0", "mmc-mds-common");
            // Every requested bill gets the same error, so the caller sees each id as failed.
            sourceBillIds.forEach(id -> errors.put(id, error));
            return;
        }
        String entity = transfer.getString("srcbill.id");
        DynamicObjectCollection mapping = transfer.getDynamicObjectCollection("entryentity");
        String entry = entryOf(MetadataServiceHelper.getDataEntityType(entity), mapping);
        List<DynamicObject> datas = new ArrayList<>();
        for (Long id : sourceBillIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
            if (bill == null) {
                errors.put(id, String.format(ResManager.loadKDString("源单%s不存在。", "OrderPoolDataOp_1", "mmc-mds-common"), id));
                continue;
            }
            // A one-element list holding null makes the loop below run once per bill when the
            // mapping has no entry field; that pass uses entry id 0.
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                long entryId = row == null ? 0L : row.getLong("id");
                QFilter pulled = new QFilter("srcbillid", "=", id).and("srcentryid", "=", entryId);
                if (QueryServiceHelper.exists(POOL, new QFilter[] {pulled})) {
                    continue;
                }
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject(POOL);
                for (DynamicObject field : mapping) {
                    String src = field.getString("srcfield");
                    // With entry billentry, srcfield billentry.material is read as material on the
                    // current row; any other source field is read from the bill header.
                    boolean ofRow = entry != null && src.startsWith(entry + ".");
                    data.set(field.getString("destfield"), ofRow ? row.get(src.substring(entry.length() + 1)) : bill.get(src));
                }
                data.set("srcbillid", id);
                data.set("srcentryid", entryId);
                data.set("createtime", new Date());
                datas.add(data);
                // successIds is a set, so a bill with several new rows is counted once.
                successIds.add(id);
            }
        }
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }

    /**
     * 映射中第一个分录字段所在的源单分录，无则为null
     */
    private static String entryOf(MainEntityType type, DynamicObjectCollection mapping) {
        for (DynamicObject field : mapping) {
            String src = field.getString("srcfield");
            int dot = src.indexOf('.');
            if (dot > 0 && type.getProperty(src.substring(0, dot)) instanceof EntryProp) {
                return src.substring(0, dot);
            }
        }
        return null;
    }
}
