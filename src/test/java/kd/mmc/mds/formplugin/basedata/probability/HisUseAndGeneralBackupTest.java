/*
 * Drives the history-use and general-backup list commands end to end against the TestData store
 * and checks what each run writes. setUp seeds two materials and three sample records in one
 * project, and the history-use run aggregates those records. run selects two rows first to hit the
 * one-row guard, then one row to get the log form the run opens. scheduleTwice goes through the
 * timing dialog once to run at once and then twice to schedule. ofLog reads back the child rows of
 * one log, so counts and totals are checked per run rather than across the whole store.
 */
package kd.mmc.mds.formplugin.basedata.probability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.formplugin.TestData;

class HisUseAndGeneralBackupTest {
    private DynamicObject tyre;
    private DynamicObject brake;

    @BeforeEach
    void setUp() {
        // Reset comes first so rows saved by an earlier test never add to the counts and totals
        // asserted below.
        TestData.reset();
        tyre = TestData.save("bd_material", "number", "M1", "name", "轮胎");
        brake = TestData.save("bd_material", "number", "M2", "name", "刹车片");
        // tyre is listed twice, so its result sums two records: quantity 2 + 2 = 4 and a use count
        // of 2, while brake gets a single record.
        for (DynamicObject m : new DynamicObject[] {tyre, tyre, brake}) {
            TestData.save("mds_samplerecord", "projectno", "P", "material", m, "qty", new BigDecimal("2"));
        }
    }

    private static List<DynamicObject> ofLog(String entity, Object logId) {
        // The cast unboxes the key so the comparison is numeric; rows of any other log, including
        // other runs of the same set, are dropped.
        return EntityStore.loadAll(entity).stream().filter(r -> r.getLong("logid.id") == (Long) logId).collect(Collectors.toList());
    }

    /** The log form the run opened, after the one-row check. */
    private static DynamicObject run(String entity, DynamicObject set) {
        // A second record of the same entity exists only so that two rows can be selected to
        // trigger the one-row message.
        DynamicObject other = TestData.save(entity, "number", "other");
        ListView list = TestData.list(entity);
        list.getBillList().selectRows(set.getPkValue(), other.getPkValue());
        list.invokeOperation("run");
        assertEquals(List.of("一次只能选择一行数据进行设置。"), list.getMessages());
        // With one row selected the run goes ahead, and the log form it shows is the last form
        // opened from the list.
        list.getBillList().selectRows(set.getPkValue());
        list.invokeOperation("run");
        FormView log = list.getLastShownForm();
        return log.getModel().getDataEntity();
    }

    @Test
    void historyUseRunWritesDetailsAndTotalsAndOpensTheLog() {
        DynamicObject set = TestData.save("mds_hisuseset", "number", "HU-1");
        DynamicObject log = run("mds_hisuseset", set);
        assertEquals("C", log.getString("calstatus"));
        // One detail row per sample record, so three records give three rows.
        assertEquals(3, ofLog("mds_hisusedetail", log.getPkValue()).size());
        // Result rows come back in store order, so index 0 is expected to be the tyre total.
        DynamicObject tyreUse = ofLog("mds_hisuseresult", log.getPkValue()).get(0);
        assertEquals(List.of(tyre.getPkValue(), new BigDecimal("4"), 2),
                List.of(tyreUse.getLong("material.id"), tyreUse.getBigDecimal("qty"), tyreUse.getInt("usecount")));

        // A log left at status B for this set makes the next run stop with the in-progress message
        // instead of starting.
        TestData.save("mds_hisusecalclog", "hisuseset", set, "calstatus", "B");
        ListView list = TestData.list("mds_hisuseset");
        list.getBillList().selectRows(set.getPkValue());
        list.invokeOperation("run");
        assertEquals(List.of("该设置的历史用量运算正在进行，请稍后再试。"), list.getMessages());
    }

    /** Runs now from the timing dialog, then schedules twice: the second plan replaces the first. */
    private static DynamicObject scheduleTwice(String entity, String message) {
        DynamicObject set = TestData.save(entity, "number", "S-1");
        ListView list = TestData.list(entity);
        list.getBillList().selectRows(set.getPkValue());
        // The first pass through the timing dialog keeps its defaults and clicks run at once,
        // which produces one log straight away.
        list.invokeOperation("runset");
        list.getLastShownForm().click("btnrunning");
        for (int i = 0; i < 2; i++) {
            list.invokeOperation("runset");
            FormView dialog = list.getLastShownForm();
            // runningtype 1 with predtime 3600 asks for a scheduled run rather than an immediate
            // one; the loop makes that request twice before anything is checked.
            dialog.getModel().setValue("runningtype", "1");
            dialog.getModel().setValue("predtime", 3600);
            dialog.click("btnrunning");
        }
        // Only the last message is compared, which is the dispatch notice of the second schedule.
        assertEquals(message, list.getMessages().get(list.getMessages().size() - 1));
        DynamicObject saved = EntityStore.load(entity, set.getPkValue());
        // The chosen timing is stored as JSON in setval, so runningtype is read back out of it.
        assertEquals("1", JSON.parseObject(saved.getString("setval")).getString("runningtype"));
        assertEquals("0", EntityStore.loadAll("sch_schedule").get(0).getString("enable"));
        // Firing the plan id saved on the set performs the scheduled run, which adds a second log
        // to the one made by the immediate run.
        JobClient.firePlan(saved.getString("planid"));
        return saved;
    }

    @Test
    void historyUseIsRunNowOrOnSchedule() {
        DynamicObject set = scheduleTwice("mds_hisuseset", "历史用量运算任务分发成功。");
        // Two logs for the set: one from the immediate run and one from the fired plan.
        assertEquals(2, EntityStore.loadAll("mds_hisusecalclog").stream().filter(l -> l.getLong("hisuseset.id") == (Long) set.getPkValue()).count());
    }

    @Test
    void suspendStopsHistoryUseLogsOnFormAndList() {
        DynamicObject first = TestData.save("mds_hisusecalclog", "number", "H1", "calstatus", "B");
        DynamicObject second = TestData.save("mds_hisusecalclog", "number", "H2", "calstatus", "B");
        // The first log is suspended from its bill form and the second from the list, so both
        // entry points move status B to D.
        FormView form = TestData.bill("mds_hisusecalclog", first.getPkValue());
        form.invokeOperation("suspend");
        assertEquals("D", EntityStore.load("mds_hisusecalclog", first.getPkValue()).getString("calstatus"));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_hisusecalclog");
        // The number custom parameter narrows the list to H2, which is checked before that row is
        // selected.
        parameter.setCustomParam("number", "H2");
        ListView list = TestData.list(parameter);
        assertEquals(List.of(second.getPkValue()), list.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        list.getBillList().selectRows(second.getPkValue());
        list.invokeOperation("suspend");
        assertEquals("D", EntityStore.load("mds_hisusecalclog", second.getPkValue()).getString("calstatus"));
    }

    @Test
    void generalBackupTakesThePlanMaterialsOfTheGroupsWithTheirHistoryUse() {
        DynamicObject engines = TestData.save("bd_materialgroup", "name", "发动机");
        DynamicObject cabin = TestData.save("bd_materialgroup", "name", "客舱");
        DynamicObject seat = TestData.save("bd_material", "number", "M3", "name", "座椅");
        DynamicObject plan = TestData.save("mds_general", "number", "G-1");
        // Each row holds material, material group and the long-cycle flag; two rows sit in
        // engines, and seat alone sits in cabin.
        Object[][] rows = {{tyre, engines, true}, {brake, engines, false}, {seat, cabin, true}};
        for (Object[] r : rows) {
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
            row.set("material", r[0]);
            row.set("materialtype", r[1]);
            row.set("islongcyclemater", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
        // A finished history-use log (status C) with results for tyre and seat; brake has no
        // history use.
        DynamicObject hisLog = TestData.save("mds_hisusecalclog", "number", "H1", "calstatus", "C");
        TestData.save("mds_hisuseresult", "logid", hisLog, "material", tyre, "qty", new BigDecimal("6"), "usecount", 3);
        TestData.save("mds_hisuseresult", "logid", hisLog, "material", seat, "qty", BigDecimal.ONE, "usecount", 1);
        // Only the engines group is chosen, so the run's plan count is the two engine rows of the
        // plan.
        DynamicObject set = TestData.save("mds_generalset", "number", "GS-1", "materialgroup", new Object[] {engines.getPkValue()},
                "specialcond", true, "generalplan", plan);

        DynamicObject log = run("mds_generalset", set);
        // The run links the finished history-use log, and stocknocount and specialnocount each
        // come out at 1.
        assertEquals(List.of("C", 2, hisLog.getPkValue(), 1, 1), List.of(log.getString("calstatus"), log.getInt("plancount"),
                log.getLong("hisusecalclog.id"), log.getInt("stocknocount"), log.getInt("specialnocount")));
        // usecountmin 1 and usecountmax 3 match the use counts of the seat and tyre results saved
        // above.
        assertEquals(List.of(new BigDecimal("1"), new BigDecimal("3")), List.of(log.getBigDecimal("usecountmin"), log.getBigDecimal("usecountmax")));
        assertEquals(2, ofLog("mds_generalplan", log.getPkValue()).size());
        // The suggestion for tyre carries its history quantity of 6.
        DynamicObject suggestion = ofLog("mds_generalsuggest", log.getPkValue()).get(0);
        assertEquals(List.of(tyre.getPkValue(), new BigDecimal("6")), List.of(suggestion.getLong("material.id"), suggestion.getBigDecimal("qty")));
    }

    @Test
    void generalBackupIsRunNowOrOnSchedule() {
        DynamicObject set = scheduleTwice("mds_generalset", "通用备货运算任务分发成功。");
        // As with history use, the immediate run plus the fired plan give two general logs for the
        // set.
        assertEquals(2, EntityStore.loadAll("mds_generallog").stream().filter(l -> l.getLong("generalset.id") == (Long) set.getPkValue()).count());
    }
}
