/*
 * Checks the list's calculating operation on arrangement settings. A draft set is refused, while
 * an audited set with status "C" is dispatched. The dispatch stamps the set's start time and
 * writes an arrangement linked to it, built from the SOP version's forecast rows.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.mmc.mds.formplugin.ForecastData;
import kd.mmc.mds.formplugin.TestData;

class DpsArrangeSetListPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
        // A task definition naming the arrangement task class is saved in the reset store before
        // each test.
        TestData.save("sch_taskdefine", "number", "dpsarrange", "classname", "kd.mmc.mds.common.dpsarrange.DpsArrangeTask");
    }

    @Test
    void calculatingDispatchesTheArrangementOfAnAuditedSet() {
        DynamicObject sop = ForecastData.version("SOP", "0", null);
        DynamicObject m1 = ForecastData.material("M1");
        // Two forecast rows share the same material and week.
        ForecastData.data(sop, new Object[] {m1, ForecastData.nextWeek(0), 4, 5}, new Object[] {m1, ForecastData.nextWeek(0), 6, 7});
        DynamicObject draft = TestData.save("mds_dpsarrangeset", "number", "DA-0", "sopvrds", sop);
        DynamicObject set = TestData.save("mds_dpsarrangeset", "number", "DA-1", "sopvrds", sop, "status", "C");
        ListView list = TestData.list("mds_dpsarrangeset");
        list.getBillList().selectRows(draft.getPkValue());
        list.invokeOperation("calculating");
        list.getBillList().selectRows(set.getPkValue());
        list.invokeOperation("calculating");
        // Each run adds one message: a refusal for the draft, then success for the audited set.
        assertEquals(List.of("请先审核之后再进行待排表运算。", "待排表计算任务分发成功。"), list.getMessages());
        assertNotNull(EntityStore.load("mds_dpsarrangeset", set.getPkValue()).getDate("starttime"));
        DynamicObject arrange = EntityStore.loadAll("mds_dpsarrange").get(0);
        assertEquals(set.getPkValue(), arrange.getDynamicObject("arrangeset").getPkValue());
        assertEquals(1, arrange.getDynamicObjectCollection("entryentity").size());
        // The two rows are merged into one entry whose qty of 10 equals 4 + 6.
        assertEquals(0, arrange.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty").compareTo(java.math.BigDecimal.TEN));
    }
}
