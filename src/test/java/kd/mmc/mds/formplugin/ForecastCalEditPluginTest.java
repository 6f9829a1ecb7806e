/*
 * Exercises the forecast calculation bill (mds_forecastcal) against the store that TestData resets
 * before every test. setUp builds a source version with two forecast rows for material M1, an
 * empty target version and a scheme FCP-1 that links them. Each test drives bills, lists and
 * setting dialogs through invokeOperation and click. It then checks messages, stored fields, the
 * scheme lock, schedules and the target's forecast rows. Status fields are compared as the literal
 * codes the plugins write.
 */
package kd.mmc.mds.formplugin;

import static kd.mmc.mds.formplugin.ForecastData.nextWeek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ForecastCalEditPluginTest {
    /**
     * Target version of the scheme: choosing the scheme copies its pk into predversion, and a run
     * fills its forecast rows.
     */
    private DynamicObject target;
    /**
     * Scheme FCP-1 from the source version into the target, created with changeway "0" and mod
     * 100.
     */
    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject source = ForecastData.version("SRC", "0", null);
        target = ForecastData.version("TGT", "0", null);
        DynamicObject m1 = ForecastData.material("M1");
        // Two rows on consecutive days of next week, with quantities 10 and 20 and prodorg 5.
        // ForecastData.data saves and audits them so the scheme has data to read.
        ForecastData.data(source, new Object[] {m1, nextWeek(0), 10, 5}, new Object[] {m1, nextWeek(1), 20, 5});
        plan = ForecastData.plan(source, target, "0", 100);
    }

    /**
     * Reloads the bill from the store, so assertions see what the operations persisted rather than
     * the copy the test still holds.
     */
    private DynamicObject stored(DynamicObject cal) {
        return EntityStore.load("mds_forecastcal", cal.getPkValue());
    }

    @Test
    void newBillTakesTheSchemeVersionAndCalculatingLocksAndSaves() {
        DynamicObject cal = ForecastData.forecastcal(plan);
        FormView view = TestData.bill("mds_forecastcal", null);
        // A new bill starts with predtime -1 and the use org with pk 1 before any scheme is
        // chosen.
        assertEquals(-1, view.getModel().getValue("predtime"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("useorg")).getPkValue());
        // Calculating is invoked before a scheme is picked; the bill still accepts the scheme
        // afterwards and copies the scheme's target version into predversion.
        view.invokeOperation("calculating");
        view.getModel().setValue("fcalplan", plan);
        assertEquals(target.getPkValue(), ((DynamicObject) view.getModel().getValue("predversion")).getPkValue());

        // A saved bill FC-0 that has no scheme refuses to calculate and asks for a scheme first.
        view = TestData.bill("mds_forecastcal", TestData.save("mds_forecastcal", "number", "FC-0", "createorg", 1L).getPkValue());
        view.invokeOperation("calculating");
        assertEquals(List.of("请先选择预测计算方案。"), view.getMessages());

        String planPk = String.valueOf(plan.getPkValue());
        // User "2" takes the modify lock on the scheme's pk, then the context goes back to user
        // "1". User 1's calculation then fails with the message naming FCP-1 as in use by another
        // calculation.
        RequestContext.set(new RequestContext("2", 1L));
        MutexHelper.require("mds_forecastcalplan", planPk, "modify", true, new StringBuilder());
        RequestContext.set(new RequestContext("1", 1L));
        view = TestData.bill("mds_forecastcal", cal.getPkValue());
        view.invokeOperation("calculating");
        assertEquals(List.of("FCP-1预测计算方案正在被其他预测运算使用，稍后请重试。"), view.getMessages());

        // Once the lock is released, calculating takes it for user "1" and starts the progress
        // bar, and the lock is still held when these assertions run.
        MutexHelper.release("mds_forecastcalplan", planPk, "modify");
        view.invokeOperation("calculating");
        assertEquals("1", MutexHelper.getHolder("mds_forecastcalplan", planPk, "modify"));
        assertTrue(((ProgressBar) view.getControl("progressbarap")).isStarted());

        // When calstatus is "C", calculating does not reuse the bill. It creates a new one with
        // another id and number, so the store holds three bills: FC-1, FC-0 and the new one.
        cal.set("calstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {cal});
        view = TestData.bill("mds_forecastcal", cal.getPkValue());
        view.invokeOperation("calculating");
        assertNotEquals(cal.getPkValue(), view.getModel().getValue("id"));
        assertNotEquals("FC-1", view.getModel().getValue("number"));
        assertEquals(3, EntityStore.loadAll("mds_forecastcal").size());
    }

    @Test
    void settingsSaveScheduleAndRunTheCalculation() {
        FormView fresh = TestData.bill("mds_forecastcal", null);
        // Settings on an unsaved bill only give the message asking to save the scheme first.
        fresh.invokeOperation("calculatesetting");
        assertEquals(List.of("运算方案没有保存，请保存后再操作。"), fresh.getMessages());
        DynamicObject cal = ForecastData.forecastcal(plan);
        FormView view = TestData.bill("mds_forecastcal", cal.getPkValue());
        view.invokeOperation("calculatesetting");
        FormView dialog = view.getLastShownForm();
        // Pressing OK with runningtype "1" and predtime 3600 stores the time but creates no
        // schedule, so planid stays empty.
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 3600);
        dialog.click("btnok");
        assertEquals(3600, stored(cal).getInt("predtime"));
        assertEquals("", stored(cal).getString("planid"));

        view.invokeOperation("calculatesetting");
        dialog = view.getLastShownForm();
        assertEquals(3600, dialog.getModel().getValue("predtime"));
        // Running with runningtype "1" schedules instead of calculating at once. It leaves status
        // "C", calstatus "A" and an enabled sch_schedule whose cron expression begins with "0 0 1
        // ".
        dialog.click("btnrunning");
        DynamicObject saved = stored(cal);
        assertEquals("C", saved.getString("status"));
        assertEquals("A", saved.getString("calstatus"));
        assertEquals("1", EntityStore.load("sch_schedule", saved.getString("planid")).getString("enable"));
        assertEquals("0 0 1 ", EntityStore.load("sch_schedule", saved.getString("planid")).getString("cronexpression").substring(0, 6));

        // Firing the schedule runs the scheme: source quantities 10 and 20 arrive in the target as
        // 1000 and 2000 on the same dates, and the bill moves to status "D" and calstatus "C".
        JobClient.firePlan(saved.getString("planid"));
        assertEquals(List.of("M1 " + ForecastData.md(nextWeek(0)) + " 1000 5", "M1 " + ForecastData.md(nextWeek(1)) + " 2000 5"),
                ForecastData.detail(target));
        assertEquals("D", stored(cal).getString("status"));
        assertEquals("C", stored(cal).getString("calstatus"));
        view = TestData.bill("mds_forecastcal", cal.getPkValue());
        view.invokeOperation("calculatesetting");
        // With runningtype "0" the run happens at once and ends with the same "D" and "C" pair.
        view.getLastShownForm().getModel().setValue("runningtype", "0");
        view.getLastShownForm().click("btnrunning");
        assertEquals(List.of("D", "C"), List.of(stored(cal).getString("status"), stored(cal).getString("calstatus")));

        ListView list = TestData.list("mds_forecastcal");
        DynamicObject other = TestData.save("mds_forecastcal", "number", "FC-2", "fcalplan", plan);
        // The list allows settings for one selected row only; with two rows it shows a single
        // message and opens no dialog.
        list.getBillList().selectRows(cal.getPkValue(), other.getPkValue());
        list.invokeOperation("calculatesetting");
        assertEquals(List.of("一次只能选择一行数据进行设置。"), list.getMessages());
        list.getBillList().selectRows(other.getPkValue());
        list.invokeOperation("calculatesetting");
        dialog = list.getLastShownForm();
        // Running the second bill from the list without touching the dialog keeps runningtype "0"
        // and runs it at once. The background-run notice is the list's second message, after the
        // one-row message.
        dialog.click("btnrunning");
        assertEquals("已提交后台运行，通过刷新按钮刷新状态。", list.getMessages().get(1));
        assertEquals("0", stored(other).getString("runningtype"));
        assertEquals(List.of("D", "C"), List.of(stored(other).getString("status"), stored(other).getString("calstatus")));
        // Two sch_task records exist after all the runs above.
        assertEquals(2, EntityStore.loadAll("sch_task").size());
    }

    @Test
    void suspendStopsOnlyPlannedRuns() {
        DynamicObject cal = ForecastData.forecastcal(plan);
        FormView view = TestData.bill("mds_forecastcal", cal.getPkValue());
        // Suspending a bill that was never scheduled fails; it is reported as 0 succeeded and 1
        // failed, with the bill number and the reason.
        view.invokeOperation("suspend");
        assertEquals(List.of("终止成功0条，失败1条。\nFC-1：非计划状态不能进行终止操作。\n"), view.getMessages());

        // With status "C" the suspend succeeds and sets calstatus "E". A second suspend from the
        // list is then refused because the calculation status is already terminated.
        cal.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {cal});
        view = TestData.bill("mds_forecastcal", cal.getPkValue());
        view.invokeOperation("suspend");
        assertEquals(List.of("终止成功1条，失败0条。"), view.getMessages());
        assertEquals("E", stored(cal).getString("calstatus"));

        ListView list = TestData.list("mds_forecastcal");
        list.getBillList().selectRows(cal.getPkValue());
        list.invokeOperation("suspend");
        assertEquals(List.of("终止成功0条，失败1条。\nFC-1：计算状态为终止时不能进行终止操作。\n"), list.getMessages());
    }

    @Test
    void progressFollowsTheSortedStepLog() {
        DynamicObject cal = ForecastData.forecastcal(plan);
        // Dispatching the job built by ForecastCalUtil.initJobInfo writes the step log. The bill
        // then shows four rows in step order, so the fourth row has step sequence "4".
        JobClient.dispatch(kd.mmc.mds.common.util.ForecastCalUtil.initJobInfo(cal, 0, "number"));
        FormView view = TestData.bill("mds_forecastcal", cal.getPkValue());
        assertEquals(4, view.getModel().getEntryRowCount("execlogeentry"));
        assertEquals("4", view.getModel().getEntryRowEntity("execlogeentry", 3).getString("entrystepseq"));
        ProgressBar bar = view.getControl("progressbarap");
        // With the log loaded, the first tick returns false and the bar stands at 100 percent.
        // Loading the log must not mark the model as changed.
        bar.start();
        assertFalse(bar.tick());
        assertEquals(100, bar.getPercent());
        assertFalse(view.getModel().getDataChanged());
    }
}
