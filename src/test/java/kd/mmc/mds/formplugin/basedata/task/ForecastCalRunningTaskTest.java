/*
 * Runs forecast calculation plans through their jobs and checks the weekly rows they write into
 * the target version, along with the logs, plan data and sync records. setUp builds a source
 * version, a weekly target ending on Wed, and source rows for two materials. run() turns a plan
 * into a calculation record, dispatches its job and reloads it. expected() builds the two target
 * rows, one for M1 and one for M2, so most tests compare only quantities. Local and non-local
 * modes are switched through the forecastlocalmodel system setting.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static kd.mmc.mds.formplugin.ForecastData.md;
import static kd.mmc.mds.formplugin.ForecastData.nextWeek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.formplugin.ForecastData;
import kd.mmc.mds.formplugin.TestData;

class ForecastCalRunningTaskTest {
    private DynamicObject source;
    private DynamicObject target;
    private DynamicObject m1;
    private DynamicObject m2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        source = ForecastData.version("SRC", "0", null);
        // Target version type "1" with Wed as its weekday; every M1 source row lands on
        // nextWeek(2) and every M2 row on nextWeek(9).
        target = ForecastData.version("TGT", "1", "Wed");
        m1 = ForecastData.material("M1");
        m2 = ForecastData.material("M2");
        // M2's -3 row on nextWeek(8) never shows in the results: with factor 50, M2 yields 8 × 50
        // = 400, not (8 - 3) × 50. The nextWeek(100) row is left out as well.
        ForecastData.data(source, new Object[] {m1, nextWeek(0), 10, 5}, new Object[] {m1, nextWeek(1), 20, 5},
                new Object[] {m2, nextWeek(7), 8, 5}, new Object[] {m2, nextWeek(100), 9, 5}, new Object[] {m2, nextWeek(8), -3, 5});
    }

    private DynamicObject run(DynamicObject plan) {
        DynamicObject cal = ForecastData.forecastcal(plan);
        // The job is initialised with calculation type 0; the reload shows the status and log
        // entries written by the job.
        JobClient.dispatch(ForecastCalUtil.initJobInfo(cal, 0, "number"));
        return EntityStore.load("mds_forecastcal", cal.getPkValue());
    }

    private List<String> expected(String... qtys) {
        // qtys holds M1's quantity, M2's quantity and the org, in that order.
        return List.of("M1 " + md(nextWeek(2)) + " " + qtys[0] + " " + qtys[2], "M2 " + md(nextWeek(9)) + " " + qtys[1] + " " + qtys[2]);
    }

    @Test
    void defaultModeComputesLogsAndCopiesToPlanData() {
        // The last argument scales the summed quantities: M1 gives (10 + 20) × 50 = 1500 and M2
        // gives 8 × 50 = 400.
        DynamicObject plan = ForecastData.plan(source, target, "0", 50);
        MutexHelper.require("mds_forecastcalplan", String.valueOf(plan.getPkValue()), "modify", true, new StringBuilder());
        DynamicObject cal = run(plan);

        assertEquals(expected("1500", "400", "5"), ForecastData.detail(target));
        assertEquals("D", cal.getString("status"));
        assertEquals("C", cal.getString("calstatus"));
        DynamicObjectCollection steps = cal.getDynamicObjectCollection("execlogeentry");
        // Four steps are logged in order 1 to 4, and each one succeeded.
        assertEquals(List.of("1", "2", "3", "4"), steps.stream().map(s -> s.getString("entrystepseq")).collect(java.util.stream.Collectors.toList()));
        assertEquals(true, steps.stream().allMatch(s -> s.getBoolean("entryresult")));
        assertNull(MutexHelper.getHolder("mds_forecastcalplan", String.valueOf(plan.getPkValue()), "modify"));
        DynamicObject planData = QueryServiceHelper.query("mds_plandata", "id", null).isEmpty() ? null
                : EntityStore.loadAll("mds_plandata").get(0);
        // The result is also copied to plan data: one entry per material, dated like the target
        // rows, with qty1 1500 for M1.
        assertEquals(2, planData.getDynamicObjectCollection("entryentity").size());
        assertEquals(md(nextWeek(2)), md(planData.getDynamicObjectCollection("dateentity").get(0).getDate("targetdate")));
        assertEquals(0, planData.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty1").compareTo(new java.math.BigDecimal(1500)));
        // The copy is recorded in a sync log with result "A".
        assertEquals("A", EntityStore.loadAll("mds_syncplanlog").get(0).getString("syncresult"));

        // Setting the plan's calstatus to "0" makes the next run refuse. The disabled message goes
        // both into the first log entry and into the plan's running log.
        plan.set("calstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        cal = run(plan);
        assertEquals("D", cal.getString("calstatus"));
        assertEquals("预测计算方案：FCP-1已被禁用。", cal.getDynamicObjectCollection("execlogeentry").get(0).getString("entrydetailmsg"));
        assertEquals("预测计算方案：FCP-1已被禁用。", EntityStore.load("mds_forecastcalplan", plan.getPkValue()).getString("runninglog"));
    }

    @Test
    void theResultIsSetOffInTurn() {
        run(ForecastData.plan(source, target, "0", 50));
        DynamicObject sales = ForecastData.version("SALES", "0", null);
        // Sales rows on the same dates as the computed rows: 6 for M1 and 9 for M2.
        ForecastData.data(sales, new Object[] {m1, nextWeek(2), 6, 5}, new Object[] {m2, nextWeek(9), 9, 5});
        ListView list = TestData.list("mds_setofftool");
        list.getBillList().selectRows(ForecastData.tool("T1", ForecastData.setting("SET-1", List.of(target), sales)).getPkValue());
        list.invokeOperation("setoff");
        // The setoff reduces M1 by 6 and M2 by 9, for a total of 15.
        assertEquals("冲减定义SET-1完成，冲减数量15。", EntityStore.loadAll("mds_setofflog").get(0).getDynamicObjectCollection("logentry")
                .get(1).getString("loginfo"));
    }

    @Test
    void bothModesReplaceOrMergeByChangeway() {
        for (String mode : new String[] {"true", "false"}) {
            // setUp() is called again so that each mode starts from fresh data.
            setUp();
            TestData.save("mds_sysconfig", "number", "forecastlocalmodel", "value", mode);
            run(ForecastData.plan(source, target, "0", 50));
            // With changeway "0", the result replaces the earlier one: 30 × 100 = 3000 and 8 × 100
            // = 800, not added to 1500 and 400.
            run(ForecastData.plan(source, target, "0", 100));
            assertEquals(expected("3000", "800", "5"), ForecastData.detail(target), mode);
            // With changeway "1", results add up: 3000 + 3000 = 6000, and then 9000 after a third
            // run.
            run(ForecastData.plan(source, target, "1", 100));
            assertEquals(expected("6000", "1600", "5"), ForecastData.detail(target), mode);
            run(ForecastData.plan(source, target, "1", 100));
            assertEquals("M1 " + md(nextWeek(2)) + " 9000 5", ForecastData.detail(target).get(0), mode);
            DynamicObject corl = TestData.save("mds_corl", "number", "CORL", "status", "C", "enable", "1");
            DynamicObject entry = corl.getDynamicObjectCollection("entryentity").addNew();
            entry.set("srcvrnnum", source);
            entry.set("propt", new java.math.BigDecimal("50.00"));
            SaveServiceHelper.save(new DynamicObject[] {corl});
            // A plan whose source is a ratio record: each entry names a source version and a
            // percentage.
            DynamicObject byCorl = ForecastData.plan(corl, target, "0", 100);
            byCorl.set("sourcetype", "mds_corl");
            SaveServiceHelper.save(new DynamicObject[] {byCorl});
            run(byCorl);
            // 50.00 percent of the replaced result gives 3000 × 0.5 = 1500 and 800 × 0.5 = 400.
            assertEquals(expected("1500", "400", "5"), ForecastData.detail(target), mode);
            entry.set("propt", new java.math.BigDecimal("12.5"));
            SaveServiceHelper.save(new DynamicObject[] {corl});
            run(byCorl);
            // 12.5 percent gives 3000 × 0.125 = 375 and 800 × 0.125 = 100.
            assertEquals(expected("375", "100", "5"), ForecastData.detail(target), mode);
        }
    }

    @Test
    void localModeMergesASourceRowWithoutProductionOrg() {
        TestData.save("mds_sysconfig", "number", "forecastlocalmodel", "value", "false");
        DynamicObject bare = ForecastData.version("BARE", "0", null);
        // Clears the production org of the bare version's row in the table, as in
        // BaseCalcRunTaskTest.
        DB.execute(new DBRoute("pur"), "update t_mds_fcdatadtlent set fprodorg = null where fid = ?",
                new Object[] {ForecastData.data(bare, new Object[] {m1, nextWeek(0), 10}).getPkValue()});
        run(ForecastData.plan(bare, target, "1", 1));
        // Factor 1 keeps the quantity at 10, and the missing org is written as org 0.
        assertEquals(List.of("M1 " + md(nextWeek(2)) + " 10 0"), ForecastData.detail(target));
    }

    @Test
    void localModeRefusesOverHundredFiftyDateNodes() {
        TestData.save("mds_sysconfig", "number", "forecastlocalmodel", "value", "false");
        DynamicObject daily = ForecastData.version("DAY", "0", null);
        Object[][] rows = new Object[151][];
        for (int i = 0; i < rows.length; i++) {
            // 151 rows on consecutive offsets starting at nextWeek(-7), one per date node.
            rows[i] = new Object[] {m1, nextWeek(i - 7), 1, 5};
        }
        DynamicObject many = ForecastData.version("MANY", "0", null);
        ForecastData.data(many, rows);
        DynamicObject plan = ForecastData.plan(many, daily, "0", 100);
        // An outlook period of 200 keeps all 151 dates in range, so the node limit is what stops
        // the run.
        plan.set("outlookperiod", 200);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        DynamicObject cal = run(plan);
        // The run fails with calstatus "D" and writes the over-150-columns message to the plan's
        // running log.
        assertEquals("D", cal.getString("calstatus"));
        assertEquals("分录时间节点大于150列。", EntityStore.load("mds_forecastcalplan", plan.getPkValue()).getString("runninglog"));
        // Step numbers 1, 2 and 3 are followed by another entry numbered 1.
        assertEquals(List.of("1", "2", "3", "1"), cal.getDynamicObjectCollection("execlogeentry").stream()
                .map(s -> s.getString("entrystepseq")).collect(java.util.stream.Collectors.toList()));
    }
}
