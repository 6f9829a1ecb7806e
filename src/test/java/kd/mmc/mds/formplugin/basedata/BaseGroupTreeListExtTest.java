/*
 * Checks the version list's group tree: once a node is chosen, the iscontainlower flag decides
 * whether records in subgroups are listed, and isshowdisabled decides whether disabled records
 * appear. Each flag change reloads the list, and the tests read back the record numbers in list
 * order.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.mmc.mds.formplugin.TestData;

class BaseGroupTreeListExtTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static List<String> numbers(ListView list) {
        return list.getBillList().getData().stream().map(v -> v.getString("number")).collect(Collectors.toList());
    }

    @Test
    void containLowerReloadsTheListWithTheNodeGroup() {
        DynamicObject forecast = TestData.save("mds_vrdsgroup", "number", "0", "name", "预测");
        TestData.save("mds_vrdsgroup", "number", "1", "name", "需求");
        TestData.save("mds_vrds", "number", "V1", "group", forecast);
        TestData.save("mds_vrds", "number", "V2", "group", forecast, "enable", "0");
        TestData.save("mds_vrds", "number", "V3");
        ListView list = TestData.list("mds_vrds");

        // With the forecast group chosen and lower levels included, only V1 appears, because V2 is
        // disabled and V3 has no group.
        list.getTreeModel().setCurrentNodeId(String.valueOf(forecast.getPkValue()));
        list.getModel().setValue("iscontainlower", true);
        assertEquals(List.of("V1"), numbers(list));

        list.getModel().setValue("isshowdisabled", true);
        list.getModel().setValue("iscontainlower", false);
        // With disabled records shown, V2 appears as well.
        assertEquals(List.of("V1", "V2"), numbers(list));

        list.getTreeModel().setCurrentNodeId(list.getTreeModel().getRoot().getId());
        list.getModel().setValue("iscontainlower", true);
        // From the root with lower levels included, every record is listed. Without lower levels,
        // only V3 appears, since it has no group.
        assertEquals(List.of("V1", "V2", "V3"), numbers(list));
        list.getModel().setValue("iscontainlower", false);
        assertEquals(List.of("V3"), numbers(list));

        DynamicObject sub = TestData.save("mds_vrdsgroup", "number", "01", "name", "预测子组", "parent", forecast);
        TestData.save("mds_vrds", "number", "V4", "group", sub);
        // A fresh list is opened so its tree holds the new subgroup. This also turns
        // isshowdisabled off again, which hides V2.
        list = TestData.list("mds_vrds");
        list.getTreeModel().setCurrentNodeId(String.valueOf(forecast.getPkValue()));
        list.getModel().setValue("iscontainlower", true);
        // Including lower levels now also brings in V4 from the subgroup.
        assertEquals(List.of("V1", "V4"), numbers(list));
    }
}
