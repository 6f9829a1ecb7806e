/*
 * Builds, for each distinct offering group referenced by material rows, the stack of group names
 * from that group up its parent chain. Each referenced group is loaded once, and its ancestors are
 * read through the parent references of the loaded object. The result is keyed by group id, not by
 * material number, so callers look up a material's group id to find its stack.
 */
package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料的分支产品线（Offering分组层级）
 */
public class MdsLoadOfferingUtil {
    private static final String OFFERING_GROUP = "mds_offeringgroup";

    /**
     * 按物料行的offeringcode.group取分组层级：自物料所在分组逐级向上压栈，栈底为物料所在分组，栈顶为最上级分组
     */
    public static Map<String, Stack<String>> loadMaterialRelProductGroup(Map<String, DynamicObject> numberToMaterialRow) {
        Map<String, Stack<String>> levels = new HashMap<>();
        for (DynamicObject row : numberToMaterialRow.values()) {
            String groupId = row == null ? null : row.getString("offeringcode.group");
            // Skips null rows, rows without a group and groups already handled, so materials that
            // share a group cost one load.
            if (groupId == null || levels.containsKey(groupId)) {
                continue;
            }
            Stack<String> stack = new Stack<>();
            Set<Object> seen = new HashSet<>();
            DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, OFFERING_GROUP);
            // The set of visited primary keys stops the walk if a parent chain loops back to a
            // group already pushed.
            while (group != null && seen.add(group.getPkValue())) {
                stack.push(group.getString("name"));
                group = group.getDynamicObject("parent");
            }
            // When nothing was loaded, the group gets no entry, so a lookup for it returns null.
            if (!stack.isEmpty()) {
                levels.put(groupId, stack);
            }
        }
        return levels;
    }
}
