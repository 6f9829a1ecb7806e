/*
 * Builds the field tree and the function list offered when defining formulas over a bill. The tree
 * puts header fields directly under a root node for the bill and gives each entry its own node,
 * whose field ids are prefixed with the entry key and a dot. buildPropFullCaption turns such an id
 * back into a readable caption. getFuncsXML filters the platform's function groups down to a given
 * set of names and serialises what is left.
 */
package kd.mmc.mds.common.algorithm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 算法定义：单据字段树与公式函数
 */
public class ResourceFieldUtil {

    /**
     * 单据字段树：根节点为单据，其下为表头字段与分录，分录字段标识为"分录.字段"
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getMainType();
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().toString());
        for (IDataEntityProperty p : type.getProperties()) {
            // Only entry properties whose row type is an EntryType get their own node; any other
            // property, including an entry property with a different row type, is added as a plain
            // field.
            DynamicObjectType rows = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
            if (rows instanceof EntryType) {
                TreeNode entry = new TreeNode(root.getId(), p.getName(), p.getDisplayName().toString());
                addFields(entry, rows, p.getName() + ".", parameter);
                root.addChild(entry);
            } else {
                addField(root, p, "", parameter);
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType rows, String prefix, BillTreeBuildParameter parameter) {
        for (IDataEntityProperty p : rows.getProperties()) {
            addField(parent, p, prefix, parameter);
        }
    }

    private static void addField(TreeNode parent, IDataEntityProperty p, String prefix, BillTreeBuildParameter parameter) {
        // 主键按参数取舍；只取物理字段时不取多选基础资料（另表存储）
        if ("id".equals(p.getName()) && !parameter.isIncludePKField() || p instanceof EntryProp && parameter.isOnlyPhysicsField()) {
            return;
        }
        parent.addChild(new TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().toString()));
    }

    /**
     * 平台函数中只保留指定函数，返回函数列表XML
     */
    public static String getFuncsXML(String[] functionNames) {
        List<String> names = Arrays.asList(functionNames);
        FunctionTypes funcs = new FunctionTypes();
        for (Map.Entry<String, List<String>> group : FunctionTypes.get().getGroups().entrySet()) {
            // The group list is copied before retainAll, so the lists returned by
            // FunctionTypes.get() are not changed; a group left with no functions is dropped.
            List<String> kept = new ArrayList<>(group.getValue());
            kept.retainAll(names);
            if (!kept.isEmpty()) {
                funcs.getGroups().put(group.getKey(), kept);
            }
        }
        return FunctionTypes.serializeToXML(funcs);
    }

    /**
     * 字段显示名称：分录字段为"分录名称.字段名称"
     */
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        // For billentry.qty, where billentry is an entry, the caption is the entry name, a dot and
        // the field name. A key with no dot, or one starting with a dot, skips the entry lookup.
        // An unknown field falls back to the key itself.
        int dot = fieldKey.indexOf('.');
        IDataEntityProperty entry = dot > 0 ? type.getProperty(fieldKey.substring(0, dot)) : null;
        if (entry instanceof EntryProp) {
            IDataEntityProperty field = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(fieldKey.substring(dot + 1));
            return field == null ? fieldKey : entry.getDisplayName() + "." + field.getDisplayName();
        }
        IDataEntityProperty field = type.findProperty(fieldKey);
        return field == null ? fieldKey : field.getDisplayName().toString();
    }
}
