/*
 * Runs demand plan calculation schemes through plan execution jobs and checks the rows written
 * into the target forecast version. setUp gives each test a source and a target version, plus
 * source rows for two materials. scheme() saves a scheme with defaults that name/value pairs can
 * override, and run() records an execution, dispatches its job and reloads it. Expected rows are
 * built by row() in the same "material date quantity org" form that ForecastData.detail returns,
 * so results compare as plain string lists.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static kd.mmc.mds.formplugin.ForecastData.md;
import static kd.mmc.mds.formplugin.ForecastData.nextWeek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.PlanExecCommonUtil;
import kd.mmc.mds.formplugin.ForecastData;
import kd.mmc.mds.formplugin.TestData;

class BaseCalcRunTaskTest {
    /**
     * Version the schemes read from by default; target is the version they write into.
     */
    private DynamicObject source;
    private DynamicObject target;
    private DynamicObject m1;
    private DynamicObject m2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        source = ForecastData.version("SRC", "0", null);
        target = ForecastData.version("TGT", "0", null);
        m1 = ForecastData.material("M1");
        m2 = ForecastData.material("M2");
        // The last value, 5, is the org that the expected rows carry. The nextWeek(100) row is
        // absent from every expected result, which fits the 60 outlook period that scheme() sets.
        ForecastData.data(source, new Object[] {m1, nextWeek(0), 10, 5}, new Object[] {m1, nextWeek(1), 20, 5},
                new Object[] {m2, nextWeek(0), 8, 5}, new Object[] {m2, nextWeek(100), 9, 5});
    }

    private DynamicObject scheme(Object... fieldValues) {
        // Defaults: changeway "0", mod 100, outlookperiod 60, with source as sourcename and target
        // as predversion.
        DynamicObject scheme = TestData.save("mds_rplancal", "billno", "RP-1", "stype", "0", "sourcetype", "mds_vrds", "sourcename", source,
                "predversion", target, "changeway", "0", "mod", new BigDecimal(100), "outlookperiod", 60);
        // fieldValues must alternate field name and value; an odd count would read past the end of
        // the array.
        for (int i = 0; i < fieldValues.length; i += 2) {
            scheme.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    private DynamicObject run(DynamicObject scheme) {
        DynamicObject exec = TestData.save("mds_planexec", "number", "PE-1", "rplancal", scheme);
        // The job is built for the XQJH_CAL calculation type; the execution is reloaded so that
        // status and log entries written by the job are visible.
        JobClient.dispatch(PlanExecCommonUtil.initJobInfo(exec, CalcuColumns.Caltype.XQJH_CAL.ordinal(), "number"));
        return EntityStore.load("mds_planexec", exec.getPkValue());
    }

    private static String row(DynamicObject m, int day, String qty, Object org) {
        return m.getString("number") + " " + md(nextWeek(day)) + " " + qty + " " + org;
    }

    @Test
    void executionComputesTheSourcesIntoTheTargetAndLogsFiveSteps() {
        DynamicObject scheme = scheme("mod", new BigDecimal(50));
        // The scheme's modify lock is held before the run; the assertion after the run expects it
        // released.
        MutexHelper.require("mds_rplancal", String.valueOf(scheme.getPkValue()), "modify", true, new StringBuilder());
        DynamicObject exec = run(scheme);
        // mod 50 halves each quantity: 10 to 5 and 20 to 10 for M1, and 8 to 4 for M2.
        assertEquals(List.of(row(m1, 0, "5", 5), row(m1, 1, "10", 5), row(m2, 0, "4", 5)), ForecastData.detail(target));
        assertEquals("D", exec.getString("status"));
        assertEquals("C", exec.getString("enable"));
        assertEquals(100, exec.getInt("calculatepro"));
        assertEquals("2/2", exec.getDynamicObjectCollection("execlogeentry").get(3).getString("entryprocessdata"));
        // Five log entries are written, and the fourth records progress "2/2".
        assertEquals(5, exec.getDynamicObjectCollection("execlogeentry").size());
        assertNull(MutexHelper.getHolder("mds_rplancal", String.valueOf(scheme.getPkValue()), "modify"));

        // Second scheme: changeway "1" and stype "1" write into a weekly version ending on Fri.
        scheme("changeway", "1", "stype", "1", "predversion", ForecastData.version("WEEK", "1", "Fri"));
        DynamicObject week = EntityStore.loadAll("mds_rplancal").get(1).getDynamicObject("predversion");
        // Run twice: each run puts M1's 10 + 20 = 30 into one week row and M2's 8 into another,
        // and the second run adds to the first, giving 60 and 16.
        run(EntityStore.loadAll("mds_rplancal").get(1));
        run(EntityStore.loadAll("mds_rplancal").get(1));
        assertEquals(List.of(row(m1, 4, "60", 5), row(m2, 4, "16", 5)), ForecastData.detail(week));

        // Running a disabled scheme marks the execution's enable as "D" and logs the disabled
        // message as its first entry.
        DynamicObject disabled = scheme("enable", "0");
        exec = run(disabled);
        assertEquals("D", exec.getString("enable"));
        assertEquals("C", exec.getString("status"));
        assertEquals("需求计划方案：RP-1已被禁用。", exec.getDynamicObjectCollection("execlogeentry").get(0).getString("entrydetailmsg"));
    }

    @Test
    void aSourceRowWithoutProductionOrgMergesUnderNone() {
        DynamicObject bare = ForecastData.version("BARE", "0", null);
        // Clears the production org of the bare version's row directly in the table, since the
        // test data helpers always set one.
        DB.execute(new DBRoute("pur"), "update t_mds_fcdatadtlent set fprodorg = null where fid = ?",
                new Object[] {ForecastData.data(bare, new Object[] {m1, nextWeek(0), 10}).getPkValue()});
        run(scheme("sourcename", bare, "changeway", "1"));
        // The row without an org is written under org 0, with changeway "1" and the full 100 mod.
        assertEquals(List.of(row(m1, 0, "10", 0)), ForecastData.detail(target));
    }

    @Test
    void quotasSplitTheQuantityAndTheRestGoesToTheDummySite() {
        DynamicObject east = TestData.save("bos_org", "name", "华东");
        DynamicObject south = TestData.save("bos_org", "name", "华南");
        DynamicObject dummy = TestData.save("bos_org", "name", "虚拟站点");
        Calendar c = Calendar.getInstance();
        // An effective date of yesterday puts the quota in force for every date up to its lose
        // date.
        c.add(Calendar.DATE, -1);
        DynamicObject quota = TestData.save("mds_quotadata", "material", m1, "effectDate", c.getTime(), "loseDate", nextWeek(30),
                "status", "C", "enable", "1");
        DynamicObject e1 = quota.getDynamicObjectCollection("entryentity").addNew();
        e1.set("allocateorg", east);
        e1.set("quotamod", new BigDecimal(35));
        DynamicObject e2 = quota.getDynamicObjectCollection("entryentity").addNew();
        e2.set("allocateorg", south);
        e2.set("quotamod", new BigDecimal(65));
        // M1's quota splits 35 to east and 65 to south; M2 has no quota.
        SaveServiceHelper.save(new DynamicObject[] {quota});

        run(scheme("isquota", true, "dummysite", dummy));
        // M1's 10 splits into 3.5 and 6.5, asserted as 4 and 6 so the total stays 10; 20 splits
        // into 7 and 13. M2 has no quota, so its 8 goes entirely to the dummy site.
        assertEquals(List.of(row(m1, 0, "4", east.getPkValue()), row(m1, 0, "6", south.getPkValue()), row(m1, 1, "7", east.getPkValue()),
                row(m1, 1, "13", south.getPkValue()), row(m2, 0, "8", dummy.getPkValue())), ForecastData.detail(target));
    }

    @Test
    void setOffReportAndSchemeJobsFeedTheTarget() {
        DynamicObject setoff = TestData.save("mds_setoffsetting", "number", "SO-1");
        // One report row for M1 with executed quantity 12 on nextWeek(2), keyed to the setoff
        // setting and the source version.
        DB.execute(new DBRoute("pur"), "insert into t_mds_fnreport(fsetid, fsetoffverid, fmaterialid, fexecqty, ffordate, fsetoffqty, fforecastqty) "
                + "values(?, ?, ?, 12, ?, 0, 1)", new Object[] {setoff.getPkValue(), source.getPkValue(), m1.getPkValue(), nextWeek(2)});
        DynamicObject scheme = scheme("stype", "3", "sourcetype", "mds_setoffsetting", "sourcename", setoff, "setoffverid", source,
                "changeway", "1");
        // Dispatched from the scheme itself rather than through run(), so the job has to create
        // its own execution record.
        JobClient.dispatch(CalcuColumns.initJobInfo(scheme, CalcuColumns.Caltype.XQJH_CAL.ordinal()));
        assertEquals(List.of(row(m1, 2, "12", 0)), ForecastData.detail(target));
        DynamicObject saved = EntityStore.load("mds_rplancal", scheme.getPkValue());
        // The scheme ends with calstatus "C" and billstatus "D".
        assertEquals(List.of("C", "D"), List.of(saved.getString("calstatus"), saved.getString("billstatus")));
        List<DynamicObject> execs = EntityStore.loadAll("mds_planexec");
        // The scheme job leaves exactly one execution, with the same five log entries as run().
        assertEquals(List.of(5), execs.stream().map(e -> e.getDynamicObjectCollection("execlogeentry").size()).collect(Collectors.toList()));
    }
}
