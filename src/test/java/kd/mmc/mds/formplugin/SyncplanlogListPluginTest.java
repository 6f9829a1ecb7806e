/*
 * Tests the sync-plan log list. History init picks a forecast version through a look-up, writes a
 * log row and copies that version's forecast into plan data; the list then reports plan status for
 * a selected log and resets status for versions picked in a look-up. pickVersions runs an
 * operation, selects the given versions in the look-up it shows and returns them.
 */
package kd.mmc.mds.formplugin;

import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.last;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.material;
import static kd.mmc.mds.formplugin.FCPlanDataColumnentryPluginTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

class SyncplanlogListPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Returns the look-up so callers can inspect it after the selection.
     */
    static ListView pickVersions(ListView list, String op, Object... versionIds) {
        list.invokeOperation(op);
        ListView f7 = TestData.shownList(list);
        f7.getBillList().selectRows(versionIds);
        f7.returnSelection();
        return f7;
    }

    @Test
    void historyInitCopiesThePickedVersionsForecast() {
        DynamicObject version = version("0", "0", null, 2);
        version("0", "1", "Mon", 2);
        DynamicObject m1 = material("M1");
        DynamicObject forecast = ForecastData.data(version, new Object[] {m1, new Date(), 8, 1});
        ListView list = TestData.list("mds_syncplanlog");
        list.invokeOperation("inithistory");
        ListView f7 = TestData.shownList(list);
        // Of the two versions created, only the first is offered by the history-init look-up.
        assertEquals(List.of(version.getPkValue()), f7.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        f7.getBillList().selectRows(version.getPkValue());
        f7.returnSelection();
        DynamicObject log = EntityStore.loadAll("mds_syncplanlog").get(0);
        // The log records the picked version with syncresult "A", and the plan's first entry gets
        // qty1 8, compared with compareTo so the scale of the decimal does not matter.
        assertEquals(List.of(version.getPkValue(), "A"), List.of(log.getDynamicObject("version").getPkValue(), log.get("syncresult")));
        DynamicObject plan = EntityStore.loadAll("mds_plandata").get(0);
        assertEquals(0, new BigDecimal("8").compareTo(plan.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty1")));

        list.getBillList().selectRows(log.getPkValue());
        list.invokeOperation("showplanstatus");
        assertEquals("已确认。", last(list));
        // With no log selected, showplanstatus asks for one row instead.
        list.getBillList().clearSelection();
        list.invokeOperation("showplanstatus");
        assertEquals("请选择一行数据进行操作。", last(list));

        // Resetting status for the version sets its forecast row's billstatus to "A".
        pickVersions(list, "resetstatus", version.getPkValue());
        assertEquals("重置计划状态成功。", last(list));
        assertEquals("A", EntityStore.load("mds_data", forecast.getPkValue()).get("billstatus"));
    }
}
