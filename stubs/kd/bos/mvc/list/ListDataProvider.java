// Stand-in for the Kingdee Cosmic platform: fetches a page of a list's rows for its current query.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters;
    private String orderBy;

    /** The list hands over its query before it asks for data. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        DynamicObjectCollection ids = QueryServiceHelper.query(entityId, "id", filters.toArray(new QFilter[0]), orderBy);
        for (int i = start; i < ids.size() && i < start + limit; i++) {
            DynamicObject row = EntityStore.load(entityId, ids.get(i).get("id"));
            row.getDataEntityState().clearBizChanged();
            rows.add(row);
        }
        return rows;
    }

    /** Every row of the current query, as a list export reads them (without a custom provider's changes). */
    public final DynamicObject[] queryAll() {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityId, "id", filters.toArray(new QFilter[0]), orderBy);
        return ids.stream().map(r -> EntityStore.load(entityId, r.get("id"))).toArray(DynamicObject[]::new);
    }
}
