/*
 * Tests the setoff feature. Setoff tool bills and lists start runs, and each run writes an
 * mds_setofflog with its tools, state, progress and entries. FNSetoffExecUtil.exec writes result
 * rows to t_mds_fnreport on the pur route and backs them up in mds_fnreportbk. The setting bill
 * merges its forecast and sales grids into one entry on save. setUp stores materials M1 and M2,
 * forecast version FC and sales versions S1 and S2 with dated quantities through ForecastData. It
 * then builds setting SET-1, matching FC against S1 and S2, and tool T1 using it.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import static kd.mmc.mds.formplugin.ForecastData.setting;
import static kd.mmc.mds.formplugin.ForecastData.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.formplugin.ForecastData;
import kd.mmc.mds.formplugin.TestData;

class SetoffTest {
    /**
     * Route for the direct SQL queries on t_mds_fnreport.
     */
    private static final DBRoute PUR = new DBRoute("pur");
    /**
     * D1 is a fixed midnight date; D2 lies seven days of 86,400,000 ms after it.
     */
    private static final Date D1 = new GregorianCalendar(2026, 0, 5).getTime();
    private static final Date D2 = new Date(D1.getTime() + 86400000L * 7);
    private DynamicObject m1;
    private DynamicObject m2;
    private DynamicObject fc;
    private DynamicObject setting;
    private DynamicObject tool;

    /** Forecast M1: 100 on D1, 50 on D2, M2: 30 on D1; sales M1: 70 + 20 on D1, M2: 40 on D1 and 5 on D2. */
    @BeforeEach
    void setUp() {
        TestData.reset();
        m1 = TestData.save("bd_material", "number", "M1");
        m2 = TestData.save("bd_material", "number", "M2");
        fc = TestData.save("mds_vrds", "number", "FC");
        DynamicObject s1 = TestData.save("mds_vrds", "number", "S1");
        DynamicObject s2 = TestData.save("mds_vrds", "number", "S2");
        data(fc, m1, D1, 100, m1, D2, 50, m2, D1, 30);
        data(s1, m1, D1, 70, m2, D1, 40);
        // S2's M1 quantity falls 36,000,000 ms (ten hours) after D1, yet it still counts against
        // the D1 forecast, as the M1@D1 result shows.
        data(s2, m1, new Date(D1.getTime() + 36000000L), 20, m2, D2, 5);
        setting = setting("SET-1", List.of(fc), s1, s2);
        tool = tool("T1", setting);
    }

    /** The version's forecast, entered on a bill. */
    private static void data(DynamicObject version, Object... materialDateQty) {
        // Groups the flat arguments three at a time into material, date, quantity rows. Integer
        // division drops any trailing partial group.
        Object[][] rows = new Object[materialDateQty.length / 3][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Arrays.copyOfRange(materialDateQty, 3 * i, 3 * i + 3);
        }
        ForecastData.data(version, rows);
    }

    private static DynamicObject newestLog() {
        // The last element that loadAll returns is treated as the newest log.
        List<DynamicObject> logs = EntityStore.loadAll("mds_setofflog");
        return logs.get(logs.size() - 1);
    }

    private static List<Object> toolsOf(DynamicObject log) {
        // Collects the pk of each tool referenced in the log's setofftoolentry, in row order.
        List<Object> ids = new ArrayList<>();
        log.getDynamicObjectCollection("setofftoolentry").forEach(r -> ids.add(r.getDynamicObject("setoffid").getPkValue()));
        return ids;
    }

    /** What the demand-plan calculation reads (BaseCalcRunTask): material@day → qty left to plan. */
    private Map<String, Integer> demandRead(Object setId, Object versionId) {
        Map<String, Integer> out = new HashMap<>();
        // Reads only rows with fsetoffqty 0 and a nonzero fforecastqty, keyed M1 or M2 at D1 or
        // D2. Any date other than D1 maps to D2, and a later row with the same key overwrites an
        // earlier one.
        for (Row r : DB.queryDataSet("q", PUR, "select fmaterialid,fexecqty,ffordate from t_mds_fnreport where 1=1 and fsetid = " + setId
                + " and fsetoffqty = 0 and fforecastqty != 0 and fmaterialid in (" + m1.getPkValue() + "," + m2.getPkValue()
                + ") and fsetoffverid = " + versionId)) {
            String key = (r.getLong("fmaterialid").equals(m1.getPkValue()) ? "M1@" : "M2@") + (r.getDate("ffordate").equals(D1) ? "D1" : "D2");
            out.put(key, r.getBigDecimal("fexecqty").intValue());
        }
        return out;
    }

    @Test
    void toolFormAndListRunTheSetoff() {
        // T0 gets SET-1 on a new row but is not yet saved, so setoff is refused with a message and
        // no log is written.
        DynamicObject empty = tool("T0");
        FormView form = TestData.bill("mds_setofftool", empty.getPkValue());
        form.invokeOperation("newentry");
        form.getModel().setValue("setoffsetting", setting);
        form.invokeOperation("setoff");
        assertEquals(List.of("请先保存然后再开始冲减。"), form.getMessages());
        assertTrue(EntityStore.loadAll("mds_setofflog").isEmpty());

        // After saving, setoff runs to the end. The second message names the new log, which lists
        // T0 and has state A, progress 100 and three entries. The middle entry reports 120, that
        // is 70 + 20 of M1 on D1 plus 30 of M2 on D1.
        form.invokeOperation("save");
        form.invokeOperation("setoff");
        DynamicObject log = newestLog();
        assertEquals("冲减任务分发成功，冲减日志：" + log.getString("number") + "。", form.getMessages().get(1));
        assertEquals(List.of(empty.getPkValue()), toolsOf(log));
        assertEquals("A", log.getString("execstat"));
        assertEquals(100, log.getInt("calculatepro"));
        assertEquals(List.of("冲减开始执行。", "冲减定义SET-1完成，冲减数量120。", "冲减执行完成。"),
                log.getDynamicObjectCollection("logentry").stream().map(r -> r.getString("loginfo")).toList());
        assertTrue(log.getDate("enddate").compareTo(log.getDate("startdate")) >= 0);

        // Two tools selected in the list go into one new log, in selection order, making two logs
        // in all.
        ListView list = TestData.list("mds_setofftool");
        list.getBillList().selectRows(tool.getPkValue(), empty.getPkValue());
        list.invokeOperation("setoff");
        assertEquals(List.of(tool.getPkValue(), empty.getPkValue()), toolsOf(newestLog()));
        assertEquals(2, EntityStore.loadAll("mds_setofflog").size());
    }

    @Test
    void setoffResultsAreWhatTheDemandPlanReads() {
        // SET-2 pairs FC and FC2 against S1 alone, and FC2 holds just 10 of M2 on D1.
        DynamicObject fc2 = TestData.save("mds_vrds", "number", "FC2");
        data(fc2, m2, D1, 10);
        DynamicObject twoVersions = setting("SET-2", List.of(fc, fc2), EntityStore.load("mds_vrds",
                setting.getDynamicObjectCollection("entryentitys").get(0).getDynamicObject("salesetid").getPkValue()));
        // Running T1 twice gives the same figures as once. M1@D1 is 100 - 70 - 20 = 10, M1@D2
        // stays 50, and M2@D1 is brought from 30 down to 0 by 40 of sales, with 120 set off in
        // total.
        FNSetoffExecUtil.exec(List.of((Long) tool.getPkValue()), null);
        FNSetoffExecUtil.exec(List.of((Long) tool.getPkValue()), null);
        assertEquals(Map.of("M1@D1", 10, "M1@D2", 50, "M2@D1", 0),
                demandRead(setting.getPkValue(), fc.getPkValue()));
        assertEquals(120, DB.queryDataSet("q", PUR, "select sum(fsetoffqty) s from t_mds_fnreport where fsetid = "
                + setting.getPkValue()).next().getBigDecimal("s").intValue());
        assertEquals(10, EntityStore.loadAll("mds_fnreportbk").size()); // a rerun replaces the rows; each log keeps its backup

        // Under SET-2, FC's M1@D1 is 100 - 70 = 30. S1's 40 of M2 on D1 brings FC's 30 and FC2's
        // 10 both to 0. The report rows carry both versions' ids in fsetoffverid.
        FNSetoffExecUtil.exec(List.of((Long) tool("T2", twoVersions).getPkValue()), null);
        assertEquals(Map.of("M2@D1", 0), demandRead(twoVersions.getPkValue(), fc2.getPkValue()));
        assertEquals(Map.of("M1@D1", 30, "M1@D2", 50, "M2@D1", 0),
                demandRead(twoVersions.getPkValue(), fc.getPkValue()));
        Set<Object> versions = new HashSet<>();
        DB.queryDataSet("q", PUR, "select fsetoffverid from t_mds_fnreport where fsetid =" + twoVersions.getPkValue())
                .forEach(r -> versions.add(r.getLong("fsetoffverid")));
        assertEquals(Set.of(fc.getPkValue(), fc2.getPkValue()), versions);

        // A log in state C, run directly after the report table is emptied, writes no report rows
        // and no log entries.
        DynamicObject stopped = TestData.save("mds_setofflog", "number", "L-C", "execstat", "C");
        stopped.getDynamicObjectCollection("setofftoolentry").addNew().set("setoffid", tool);
        SaveServiceHelper.save(new DynamicObject[] {stopped});
        DB.execute(PUR, "delete from t_mds_fnreport");
        FNSetoffExecUtil.exec(stopped);
        assertTrue(demandRead(setting.getPkValue(), fc.getPkValue()).isEmpty());
        assertTrue(EntityStore.load("mds_setofflog", stopped.getPkValue()).getDynamicObjectCollection("logentry").isEmpty());
    }

    @Test
    void logListRerunsAndStops() {
        FNSetoffExecUtil.exec(List.of((Long) tool.getPkValue()), null);
        DynamicObject first = newestLog();
        ListView list = TestData.list("mds_setofflog");
        list.getBillList().selectRows(first.getPkValue());
        list.invokeOperation("setoff");
        DynamicObject rerun = newestLog();
        assertFalse(rerun.getPkValue().equals(first.getPkValue()));
        assertEquals(List.of(tool.getPkValue()), toolsOf(rerun));
        assertEquals("A", rerun.getString("execstat"));

        list.invokeOperation("stopwork");
        assertEquals("C", EntityStore.load("mds_setofflog", first.getPkValue()).getString("execstat"));
    }

    @Test
    void logFormRerunsFollowsProgressAndStops() {
        // A running log in state B at 40 with one entry. The form shows the stored progress and
        // entry, and the progress bar keeps ticking.
        DynamicObject running = TestData.save("mds_setofflog", "number", "L1", "execstat", "B", "calculatepro", 40);
        running.getDynamicObjectCollection("logentry").addNew().set("loginfo", "冲减开始执行。");
        running.getDynamicObjectCollection("setofftoolentry").addNew().set("setoffid", tool);
        SaveServiceHelper.save(new DynamicObject[] {running});
        FormView form = TestData.bill("mds_setofflog", running.getPkValue());
        ProgressBar bar = form.getControl("progressbarap");
        assertTrue(bar.tick());
        assertEquals(40, ((BigDecimal) form.getModel().getValue("calculatepro")).intValue());
        assertEquals(1, form.getModel().getEntryRowCount("logentry"));

        // setoff from the form reruns the log. Right after the call the form still shows state B
        // and no startdate. The next tick stops the bar and loads the finished log: 100 percent,
        // state A, the stored enddate, three entries and no unsaved changes.
        form.invokeOperation("setoff");
        assertEquals("B", form.getModel().getValue("execstat"));
        assertNull(form.getModel().getValue("startdate"));
        assertFalse(bar.tick());
        DynamicObject done = EntityStore.load("mds_setofflog", running.getPkValue());
        assertEquals(100, bar.getPercent());
        assertEquals("A", form.getModel().getValue("execstat"));
        assertEquals(done.getDate("enddate"), form.getModel().getValue("enddate"));
        assertEquals(3, form.getModel().getEntryRowCount("logentry"));
        assertFalse(form.getModel().getDataChanged());

        // stopwork sets state C on the form and in the store, and a restarted bar stops at its
        // first tick.
        form.invokeOperation("stopwork");
        assertEquals("C", form.getModel().getValue("execstat"));
        assertEquals("C", EntityStore.load("mds_setofflog", running.getPkValue()).getString("execstat"));
        bar.start();
        assertFalse(bar.tick());
    }

    @Test
    void settingSaveCopiesItsStrategyRows() {
        // Row 0 gets strategies MTO and MTS on manustrategysup and MTO on manustrategy; sxh is set
        // to 2 on row 0 and 1 on row 1. On save, jobid is blanked and entryentity gets one row per
        // grid row: FC with its joined strategies, S1 and sxhcopy 2, then a row with only S2 and
        // sxhcopy 1.
        DynamicObject mto = TestData.save("mds_manustrategy", "number", "MTO");
        DynamicObject mts = TestData.save("mds_manustrategy", "number", "MTS");
        FormView form = TestData.bill("mds_setoffsetting", setting.getPkValue());
        form.getModel().setValue("jobid", "J-1");
        form.getModel().setValue("manustrategysup", new Object[] {mto, mts}, 0);
        form.getModel().setValue("manustrategy", new Object[] {mto}, 0);
        form.getModel().setValue("sxh", 2, 0);
        form.getModel().setValue("sxh", 1, 1);
        form.invokeOperation("save");
        DynamicObject saved = EntityStore.load("mds_setoffsetting", setting.getPkValue());
        assertEquals("", saved.getString("jobid"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : saved.getDynamicObjectCollection("entryentity")) {
            rows.add((r.getDynamicObject("gfdataid") == null ? "" : r.getDynamicObject("gfdataid").getString("number")) + "|"
                    + r.getString("tmanustrategysup") + "|" + r.getDynamicObject("xfdataid").getString("number") + "|"
                    + r.getString("tmanustrategy") + "|" + r.getInt("sxhcopy"));
        }
        assertEquals(List.of("FC|MTO,MTS|S1|MTO|2", "||S2||1"), rows);

        // Emptying both grids leaves entryentity empty after the next save.
        form.getModel().deleteEntryData("entryentityg");
        form.getModel().deleteEntryData("entryentitys");
        form.invokeOperation("save");
        assertTrue(EntityStore.load("mds_setoffsetting", setting.getPkValue()).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void reportBackupListShowsTheNewestLog() {
        // Five older logs L1 to L5 exist before the two runs, so the backup list must pick the
        // newest log rather than any saved one.
        for (int i = 1; i <= 5; i++) {
            TestData.save("mds_setofflog", "number", "L" + i);
        }
        FNSetoffExecUtil.exec(List.of((Long) tool.getPkValue()), null);
        FNSetoffExecUtil.exec(List.of((Long) tool.getPkValue()), null);
        DynamicObject newest = newestLog();
        ListView list = TestData.list("mds_fnreportbk");
        // The filter's default value is the newest log's pk as text, and the list shows its 5
        // backup rows. The filter offers five logs: the two runs (the first at index 5 of loadAll)
        // and L5, L4 and L3.
        assertEquals(List.of(String.valueOf(newest.getPkValue())), list.getFilterColumns().get("setofflogid.number").getDefaultValues());
        assertEquals(5, list.getBillList().getData().size());
        assertTrue(list.getBillList().getData().stream()
                .allMatch(r -> newest.getPkValue().equals(EntityStore.load("mds_fnreportbk", r.getPkValue()).getDynamicObject("setofflogid").getPkValue())));
        Set<String> offered = new HashSet<>();
        list.getFilterColumnItems("setofflogid.number").forEach(r -> offered.add(r.getString("number")));
        assertEquals(Set.of(newest.getString("number"), EntityStore.loadAll("mds_setofflog").get(5).getString("number"), "L5", "L4", "L3"), offered);
    }
}
