// Stand-in for the Kingdee Cosmic platform: the group tree of a grouped list and the node the user chose.
package kd.bos.list;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private final TreeNode root;
    private final GroupProp groupProp;
    private Object currentNodeId;

    public TreeListModel(TreeNode root, GroupProp groupProp) {
        this.root = root;
        this.groupProp = groupProp;
        this.currentNodeId = root.getId();
    }

    public TreeNode getRoot() {
        return root;
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    /** The user clicks a node of the tree. */
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
