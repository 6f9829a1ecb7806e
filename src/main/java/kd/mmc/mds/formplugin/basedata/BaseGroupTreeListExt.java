/*
 * Refreshes a grouped base data list when the "include lower levels" checkbox changes. It reads
 * the selected node of the group tree, builds a filter on the group field for that node alone or
 * for the node and all its descendants, and reapplies the list's query filter together with the
 * current show-disabled setting before refreshing the list.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class BaseGroupTreeListExt extends TemplateGroupBaseDataPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("iscontainlower")) {
            boolean iscontainLower;
            // Only a single-row change is handled; any other change set length leaves the list
            // untouched.
            if (e.getChangeSet().length == 1) {
                iscontainLower = (boolean) e.getChangeSet()[0].getNewValue();
                if (this.getTreeListView().getTreeModel() != null) {
                    Object nodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
                    TreeNode rootNode = this.getTreeListView().getTreeModel().getRoot();
                    if (nodeId != null && rootNode != null) {
                        GroupProp groupProp = this.getTreeListView().getTreeModel().getGroupProp();

                        // Looks up the selected node from the root by its id; if none is found, no
                        // filter is built and the list is not refreshed.
                        TreeNode currentNode = rootNode.getTreeNode(nodeId.toString(), 20);

                        BillList billList = this.getControl("billlistap");
                        //构造列表查询条件
                        List<QFilter> filters = new ArrayList<>();
                        if (groupProp != null) {
                            String groupName = groupProp.getName();
                            if (currentNode != null) {
                                QFilter qFilter = null;
                                // A non-root node with a non-blank id filters by its own id, which
                                // must parse as a long.
                                if (!currentNode.getId().equals(rootNode.getId()) && StringUtils.isNotBlank(currentNode.getId())) {//非根节点
                                    qFilter = new QFilter(groupName, "=", Long.valueOf(currentNode.getId()));
                                    if (iscontainLower) {//包含下级
                                        // With lower levels included, the equality filter is
                                        // replaced by an "in" filter over the node's subtree ids.
                                        qFilter = new QFilter(groupName, "in", getNodeIds(currentNode));
                                    }
                                    filters.add(qFilter);
                                } else {//根节点或空标识节点
                                    // The root node without lower levels filters for group value
                                    // 0. The root with lower levels, or a node with a blank id,
                                    // adds no filter and so lists every row.
                                    if (!iscontainLower && currentNode.getId().equals(rootNode.getId())) {//不包含下级
                                        qFilter = new QFilter(groupName, "=", 0L);
                                        filters.add(qFilter);
                                    }
                                }

                                FieldEdit showDisabledDataEdit = this.getControl("isshowdisabled");
                                boolean showDisabledData = false;
                                if (showDisabledDataEdit != null) {
                                    // Defaults to false when the show-disabled control is absent
                                    // from the form.
                                    showDisabledData = (boolean) showDisabledDataEdit.getModel().getValue("isshowdisabled");
                                }
                                //设置列表刷新

                                billList.getQueryFilterParameter();
                                billList.setShowDisabledData(showDisabledData);
                                // Replaces the list's filter parameter with only the filter built
                                // here, then refreshes the list.
                                billList.setQueryFilterParameter(new FilterParameter(filters, null));
                                billList.refresh();
                            }

                        }

                    }

                }
            }

        }
    }

    /**
     * Collects ids depth-first with the node first: a node 1 with children 2 (child 4) and 3 gives
     * [1, 2, 4, 3]. Every id must parse as a long.
     */
    private List<Long> getNodeIds(TreeNode node) {
        List<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(node.getId()));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                ids.addAll(getNodeIds(child));
            }
        }
        return ids;
    }
}
