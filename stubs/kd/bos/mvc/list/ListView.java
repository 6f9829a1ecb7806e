// Stand-in for the Kingdee Cosmic platform: the list of an entity; its operations act on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements ITreeListView {
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();
    private TreeListModel treeModel;

    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected MainEntityType modelType() {
        return EntityMetadataCache.getListType(getBillFormId());
    }

    @Override
    protected String pluginListKey() {
        return "listplugins";
    }

    @Override
    protected String layoutKey() {
        return "listcontrols";
    }

    /** Sets up the filter panel: a column exists for each path that starts at a field of the entity. */
    @Override
    protected void loadData() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, name -> type.findProperty(name.split("\\.")[0]) == null ? null
                : filterColumns.computeIfAbsent(name, FilterColumn::new));
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    /** The user filters a column of the filter panel on the given values; the list is queried again. */
    public void filter(String fieldName, Object... values) {
        filterColumns.computeIfAbsent(fieldName, FilterColumn::new).setDefaultValues(values);
        refresh();
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The drop-down of a base data column of the filter panel: its records, after the plug-ins' filterColumnSetFilter. */
    public DynamicObjectCollection getFilterColumnItems(String fieldName) {
        BasedataProp p = (BasedataProp) EntityMetadataCache.getDataEntityType(getBillFormId()).getProperty(fieldName.split("\\.")[0]);
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(), null);
        event.setFieldName(fieldName);
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(event);
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        return QueryServiceHelper.query(p.getBaseEntityId(), "id,number", filters.toArray(new QFilter[0]));
    }

    @Override
    protected Class<? extends Control> controlType(String key) {
        if ("billlistap".equals(key)) {
            return BillList.class;
        }
        return "toolbarap".equals(key) ? Toolbar.class : super.controlType(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /** The group tree, for an entity with a group field: every group under its parent group, or under one root. */
    @Override
    public TreeListModel getTreeModel() {
        if (treeModel == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof GroupProp && treeModel == null) {
                    TreeNode root = new TreeNode(null, "0", type.getDisplayName().getLocaleValue());
                    List<DynamicObject> groups = EntityStore.loadAll(((GroupProp) p).getBaseEntityId());
                    Map<String, TreeNode> nodes = new LinkedHashMap<>();
                    for (DynamicObject group : groups) {
                        nodes.put(String.valueOf(group.getPkValue()), new TreeNode(null, String.valueOf(group.getPkValue()), group.getString("name")));
                    }
                    for (DynamicObject group : groups) {
                        Object parent = group.get("parent");
                        TreeNode under = nodes.getOrDefault(String.valueOf(parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent), root);
                        nodes.get(String.valueOf(group.getPkValue())).setParentid(under.getId());
                        under.addChild(nodes.get(String.valueOf(group.getPkValue())));
                    }
                    treeModel = new TreeListModel(root, (GroupProp) p);
                }
            }
        }
        return treeModel;
    }

    /** The user searches with the values chosen in the filter panel (field: value). */
    public void search(Map<String, Object> values) {
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, values);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        }
        refresh();
    }

    /** The user clicks the hyperlink of a row; unless a plug-in cancels, the bill opens. */
    public void hyperLinkClick(Object pk, String fieldName) {
        getBillList().selectRows(pk);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(getBillList(), fieldName, 0);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            showBill(pk, OperationStatus.EDIT);
        }
    }

    public void refresh() {
        getBillList().refresh();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    /** The user confirms the rows chosen in a look-up list. */
    public void returnSelection() {
        returnDataToParent(getBillList().getSelectedRows());
        close();
    }

    /** Opens a bill of the list in a new tab, after beforeShowBill. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(event);
            }
        }
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        switch (operateKey) {
            case "refresh":
                refresh();
                return success();
            case "new":
            case "addnew":
                showBill(null, OperationStatus.ADDNEW);
                return success();
            case "view":
                showBill(getBillList().getFocusRowPkId(), OperationStatus.VIEW);
                return success();
            case "importdata":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_importstart");
                parameter.setCustomParam("BillFormId", getBillFormId());
                parameter.setCustomParam("ImportPlugin", EntityMetadataCache.getMetadata(getBillFormId()).getString("importplugin"));
                showForm(parameter);
                return success();
            case "close":
                return super.doOperation(operateKey, option);
            default:
                OperationResult result = OperationServiceHelper.executeOperate(operateKey, getBillFormId(),
                        getBillList().getSelectedRows().getPrimaryKeyValues(), option);
                refresh();
                return result;
        }
    }
}
