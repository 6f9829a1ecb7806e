/*
 * Tests the list views over plan data bills. The forecast, MDS and DPS lists each show only bills
 * whose version has vertype "0", "1" or "2" respectively, and the input-user list shows only the
 * bills created by the current user. The tests also cover the list's modify button, the snapshot
 * settings form (scheduled as a FastPhotoSetTask job or run at once) and history initialisation,
 * which copies past-dated quantities into mds_plandatahistory. Bills are built either by plan here
 * or by the helpers of FCPlanDataColumnentryPluginTest.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

class FCPlanDataColumnentryListPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Primary keys of the rows the list currently shows, in list order, for direct comparison with
     * expected bills.
     */
    static List<Object> rows(ListView list) {
        return list.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Saves an audited, enabled version of the given vertype, then a plan bill on that version
     * with the given billstatus. The version number joins both arguments, so calls with different
     * arguments get distinct numbers, e.g. "V0A" and "V1A".
     */
    static DynamicObject plan(String vertype, String billstatus) {
        DynamicObject version = TestData.save("mds_vrds", "number", "V" + vertype + billstatus, "vertype", vertype, "status", "C", "enable", "1");
        return TestData.save("mds_plandata", "fcvrnnum", version, "billstatus", billstatus);
    }

    @Test
    void eachListShowsItsVersionTypeAndInputUsersTheirOwnBills() {
        DynamicObject forecast = plan("0", "A");
        DynamicObject mds = plan("1", "A");
        DynamicObject dps = plan("2", "A");
        assertEquals(List.of(forecast.getPkValue()), rows(TestData.list("mds_forecastplandata")));
        assertEquals(List.of(mds.getPkValue()), rows(TestData.list("mds_mdsplandata")));
        assertEquals(List.of(dps.getPkValue()), rows(TestData.list("mds_dpsplandata")));
        // Two input-user bills share one version and differ only in creator. Only the one created
        // by user 1, the user the list runs as, may appear.
        DynamicObject mine = TestData.save("mds_mdsplandatamulti", "fcvrnnum", mds.get("fcvrnnum"), "creator", 1L);
        TestData.save("mds_mdsplandatamulti", "fcvrnnum", mds.get("fcvrnnum"), "creator", 2L);
        assertEquals(List.of(mine.getPkValue()), rows(TestData.list("mds_mdsplandatamulti")));
    }

    @Test
    void modifyTurnsOneAuditedRowBackToDraft() {
        DynamicObject audited = plan("0", "C");
        // An audited mds_data bill on the same version; a successful modify must also turn it back
        // to draft "A".
        DynamicObject forecast = TestData.save("mds_data", "fcvrnnum", audited.get("fcvrnnum"), "billstatus", "C");
        DynamicObject submitted = plan("1", "B");
        ListView list = TestData.list("mds_forecastplandata");
        list.getBillList().selectRows(audited.getPkValue(), submitted.getPkValue());
        // Two rows selected: modify is refused with the single-row message and changes nothing.
        list.itemClick("modify", null);
        assertEquals("请选择单行进行修改操作。", list.getMessages().get(0));
        list.getBillList().selectRows(submitted.getPkValue());
        list.itemClick("modify", null);
        // A submitted bill (status "B") is refused as well. Messages accumulate on the list, so
        // this refusal is at index 1.
        assertEquals("已提交不能进行修改操作。", list.getMessages().get(1));
        list.getBillList().selectRows(audited.getPkValue());
        list.itemClick("modify", null);
        // After modify on the audited bill, both the plan bill and the mds_data bill of its
        // version are back in status "A".
        assertEquals(List.of("A", "A"), List.of(EntityStore.load("mds_plandata", audited.getPkValue()).get("billstatus"),
                EntityStore.load("mds_data", forecast.getPkValue()).get("billstatus")));
    }

    @Test
    void snapshotSettingsScheduleTheSnapshotTask() {
        DynamicObject plan = plan("0", "A");
        ListView list = TestData.list("mds_forecastplandata");
        list.invokeOperation("fastphotoset");
        FormView settings = list.getLastShownForm();
        // The settings form receives the entity number of the list that opened it as a custom
        // parameter.
        assertEquals("mds_forecastplandata", settings.getFormShowParameter().getCustomParam("entityNumber"));
        settings.getModel().setValue("fastphototype", "mds_vrds");
        settings.getModel().setValue("reqtype2", List.of(plan.getDynamicObject("fcvrnnum").getPkValue()));
        // runningtype "1" with predtime 7200 schedules the snapshot instead of running it. The
        // test then expects one enabled schedule whose job runs FastPhotoSetTask.
        settings.getModel().setValue("runningtype", "1");
        settings.getModel().setValue("predtime", 7200);
        settings.click("btnrunning");
        assertEquals("快照任务分发成功。", list.getMessages().get(0));
        DynamicObject schedule = EntityStore.loadAll("sch_schedule").get(0);
        assertEquals("1", schedule.get("enable"));
        DynamicObject job = schedule.getDynamicObject("job");
        assertEquals("kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask", job.get("taskclassname"));
        // The job's billno parameter is the set of chosen version ids, converted to strings.
        assertEquals(Set.of(plan.getDynamicObject("fcvrnnum").getPkValue().toString()),
                ((java.util.Map<?, ?>) EntityStore.load("sch_job", job.getPkValue()).getRawValue("params")).get("billno"));
    }

    @Test
    void historyInitMovesPastQuantitiesOfTheChosenVersions() {
        // Daily version with two periods. bill maps qty1 to yesterday and qty2 to today, and M1,
        // the first material, gets qty1 10 and qty2 5. Only yesterday is past, so history init
        // must store exactly one row: yesterday with qty 10.
        DynamicObject version = FCPlanDataColumnentryPluginTest.version("0", "0", null, 2);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        DynamicObject stored = FCPlanDataColumnentryPluginTest.bill(version, List.of(yesterday, LocalDate.now()),
                FCPlanDataColumnentryPluginTest.material("M1"));
        ListView list = TestData.list("mds_forecastplandata");
        assertTrue(list.isVisible("hisdatainit"));
        list.getBillList().selectRows(stored.getPkValue());
        list.itemClick("hisdatainit", null);
        assertEquals("初始化历史数据成功。", list.getMessages().get(0));
        List<DynamicObject> history = EntityStore.loadAll("mds_plandatahistory");
        assertEquals(List.of(1, java.sql.Date.valueOf(yesterday), new BigDecimal("10")),
                List.of(history.size(), history.get(0).getDate("targetdate"), history.get(0).getBigDecimal("qty")));
        // Revoking this permission item from user 1 hides the hisdatainit button in a newly opened
        // list.
        kd.bos.servicehelper.permission.PermissionServiceHelper.revoke(1L, 1L, "mds_forecastplandata", "0K6+MBJG6TZL");
        assertFalse(TestData.list("mds_forecastplandata").isVisible("hisdatainit"));
    }

    @Test
    void snapshotOfTheBillsVersionRunsNow() {
        DynamicObject version = FCPlanDataColumnentryPluginTest.version("1", "0", null, 2);
        DynamicObject stored = FCPlanDataColumnentryPluginTest.bill(version, List.of(LocalDate.now()), FCPlanDataColumnentryPluginTest.material("M1"));
        // Opens the stored bill in the MDS bill form, so the snapshot is started from a single
        // bill rather than the list.
        FormView view = TestData.bill("mds_mdsplandata", stored.getPkValue());
        view.invokeOperation("fastphotoset");
        FormView settings = view.getLastShownForm();
        // The settings form receives the bill's version id as fcvrnnumId.
        assertEquals(version.getPkValue(), settings.getFormShowParameter().getCustomParam("fcvrnnumId"));
        settings.getModel().setValue("fastphototype", "mds_vrds");
        settings.getModel().setValue("reqtype2", List.of(version.getPkValue()));
        // runningtype is left unset, so the snapshot runs immediately. It writes a log row with
        // syncresult "A" and a snapshot row carrying the bill's qty of 10.
        settings.click("btnrunning");
        assertEquals("快照任务分发成功。", view.getMessages().get(0));
        assertEquals("A", EntityStore.loadAll("mds_fastphotolog").get(0).get("syncresult"));
        assertEquals(new BigDecimal("10"), EntityStore.loadAll("mds_fastphoto").get(0).get("qty"));
    }
}
