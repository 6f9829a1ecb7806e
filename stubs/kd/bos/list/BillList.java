// Stand-in for the Kingdee Cosmic platform: the grid of a list: its query (with the plug-ins' filters) and the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private DynamicObjectCollection data;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private Boolean showDisabledData;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private ListDataProvider provider;

    private ListView listView() {
        return (ListView) getView();
    }

    public String getEntityId() {
        return listView().getBillFormId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    /** Runs the list's query: the opening filters, then each list plug-in's setFilter. */
    public DynamicObjectCollection getData() {
        if (data == null) {
            refresh();
        }
        return data;
    }

    public void refresh() {
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        for (FilterColumn column : listView().getFilterColumns().values()) {
            if (!column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        if (Boolean.FALSE.equals(showDisabledData) && getEntityType().getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        SetFilterEvent event = new SetFilterEvent(this, filters, parameter.getListFilterParameter().getOrderBy());
        for (IFormPlugin p : listView().getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        }
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        all.removeIf(Objects::isNull);
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            providerListeners.forEach(l -> l.beforeCreateListDataProvider(args));
            for (IFormPlugin p : listView().getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            }
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        }
        provider.setQuery(getEntityId(), all, event.getOrderBy());
        data = provider.getData(0, entryState.getPageRows());
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    /** The user selects rows of the list by key. */
    public void selectRows(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject obj = EntityStore.load(getEntityId(), pk);
            if (obj != null) {
                row.setBillNo(obj.getDataEntityType().getProperty("billno") == null ? null : obj.getString("billno"));
                row.setNumber(obj.getDataEntityType().getProperty("number") == null ? null : obj.getString("number"));
                row.setName(obj.getDataEntityType().getProperty("name") == null ? null : obj.getString("name"));
            }
            row.setRowKey(selection.size());
            selection.add(row);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selection);
        return rows;
    }

    public void clearSelection() {
        selection.clear();
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selection.clear();
        selection.addAll(rows);
    }

    public Object getFocusRowPkId() {
        return selection.isEmpty() ? null : selection.get(0).getPrimaryKeyValue();
    }

    /** The list's columns, as the "listfields" of the entity's metadata name them; each shows the field its path starts at. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        com.alibaba.fastjson.JSONObject columns = EntityMetadataCache.getMetadata(getEntityId()).getJSONObject("listfields");
        for (String name : columns == null ? new ArrayList<String>() : columns.keySet()) {
            fields.add(new ListField(name, getEntityType().findProperty(name.split("\\.")[0])));
        }
        return fields;
    }

    /** Brings the list's page to the front: nothing to do here. */
    public void activeView(String pageId) {
    }
}
