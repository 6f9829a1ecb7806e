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
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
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
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    private ListView listView() {
        return (ListView) getView();
    }

    public String getEntityId() {
        return getView() instanceof ListView ? listView().getBillFormId() : formListEntity();
    }

    /** A list placed on a form: its entity comes from the form's metadata "billlists" {key: entity}. */
    private String formListEntity() {
        return EntityMetadataCache.getMetadata(getView().getEntityId()).getJSONObject("billlists").getString(getKey());
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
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
        if (!(getView() instanceof ListView)) {
            refreshInForm();
            return;
        }
        ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(queryFilterParameter.getQFilters());
        for (FilterColumn column : listView().getFilterColumns().values()) {
            if (!column.getDefaultValues().isEmpty()) {
                QFilter f = new QFilter(column.getFieldName(), "in", column.getDefaultValues());
                String head = column.getFieldName().split("\\.")[0];
                if (!head.equals(column.getFieldName()) && getEntityType().getProperty(head) instanceof BasedataProp) {
                    f = f.or(new QFilter(head + ".id", "in", column.getDefaultValues())); // a base data column's values may be keys
                }
                filters.add(f);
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
        for (DynamicObject row : data) {
            for (IFormPlugin p : listView().getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).packageData(new PackageDataEvent(this, row));
                }
            }
        }
    }

    /** On a form: the list's own query filters and those of its set-filter listeners. */
    private void refreshInForm() {
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(queryFilterParameter.getQFilters()), queryFilterParameter.getOrderBy());
        setFilterListeners.forEach(l -> l.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        all.removeIf(Objects::isNull);
        ListDataProvider dataProvider = new ListDataProvider();
        dataProvider.setQuery(getEntityId(), all, event.getOrderBy());
        data = dataProvider.getData(0, entryState.getPageRows());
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

    /** The user exports the list: every row of its query, as the plug-ins' afterQueryOfExport leaves them. */
    public DynamicObject[] export() {
        refresh();
        AfterQueryOfExportEvent event = new AfterQueryOfExportEvent(this, provider.queryAll());
        for (IFormPlugin p : listView().getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(event);
            }
        }
        return event.getQueryValues();
    }

    /** The user double-clicks the row of that key. */
    public void doubleClick(Object pk) {
        selectRows(pk);
        ListRowClickEvent event = new ListRowClickEvent(this, selection.get(0));
        for (IFormPlugin p : listView().getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(event);
            }
        }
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
