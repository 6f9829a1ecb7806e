/*
 * Tests the plan execution bill (mds_planexec), which runs a demand plan scheme (mds_rplancal)
 * from a source version into a target version. setUp saves org 1, the two versions, one forecast
 * row for M1 and scheme RP-1. The tests cover the checks made before calculating, running at once
 * or on a schedule through the settings dialog, the step log behind the progress bar, and
 * suspending from the form and from the list. The status and enable fields are compared as the
 * literal codes the plugins store.
 */
package kd.mmc.mds.formplugin;

import static kd.mmc.mds.formplugin.ForecastData.nextWeek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PlanExecEditPluginTest {
    private DynamicObject target;
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bos_org", "id", 1L, "name", "总部");
        DynamicObject source = ForecastData.version("SRC", "0", null);
        target = ForecastData.version("TGT", "0", null);
        ForecastData.data(source, new Object[] {ForecastData.material("M1"), nextWeek(0), 10, 5});
        // Scheme RP-1 from SRC into TGT, with stype "2", changeway "0", mod 100 and an outlook
        // period of 60.
        scheme = TestData.save("mds_rplancal", "billno", "RP-1", "stype", "2", "sourcetype", "mds_vrds", "sourcename", source,
                "predversion", target, "changeway", "0", "mod", new BigDecimal(100), "outlookperiod", 60);
    }

    /**
     * Reloads the execution by pk, so assertions see what the operations persisted.
     */
    private static DynamicObject stored(Object pk) {
        return EntityStore.load("mds_planexec", pk);
    }

    @Test
    void calculatingNeedsASavedExecutionWithAScheme() {
        FormView view = TestData.bill("mds_planexec", null);
        // An unsaved execution asks to be saved first, and a saved one without a scheme asks for a
        // demand plan scheme.
        view.invokeOperation("calculating");
        DynamicObject bare = TestData.save("mds_planexec", "number", "PE-0", "createorg", 1L);
        FormView saved = TestData.bill("mds_planexec", bare.getPkValue());
        saved.invokeOperation("calculating");
        assertEquals(List.of("请先保存后再进行运算。", "请先选择需求计划方案。"), List.of(view.getMessages().get(0), saved.getMessages().get(0)));

        // An execution whose enable is "C" is not rerun in place. Calculating creates a new
        // execution with a new id that keeps the same scheme.
        DynamicObject done = TestData.save("mds_planexec", "number", "PE-1", "createorg", 1L, "rplancal", scheme, "enable", "C");
        FormView rerun = TestData.bill("mds_planexec", done.getPkValue());
        rerun.invokeOperation("calculating");
        assertNotEquals(done.getPkValue(), rerun.getModel().getValue("id"));
        assertEquals(scheme.getPkValue(), stored(rerun.getModel().getValue("id")).getDynamicObject("rplancal").getPkValue());
    }

    @Test
    void settingsRunNowOrScheduleAndTheProgressFollowsTheSteps() {
        DynamicObject exec = TestData.save("mds_planexec", "number", "PE-1", "createorg", 1L, "rplancal", scheme);
        FormView view = TestData.bill("mds_planexec", exec.getPkValue());
        view.invokeOperation("calculatesetting");
        // Closing the dialog with op 1 and an empty runningtype submits nothing; the result line
        // reports 0 submitted and 1 failed and asks for settings first.
        view.getLastShownForm().returnDataToParent(new java.util.HashMap<>(java.util.Map.of("op", 1, "runningtype", "")));
        view.getLastShownForm().close();
        assertEquals("运算提交成功0条，失败1条。\nPE-1：计算请求任务执行失败，请先进行运算设置。\n", view.getMessages().get(0));

        view.invokeOperation("calculatesetting");
        // Running with the dialog's default setting calculates at once. The single source row
        // reaches the target with quantity 10, and status and enable become "D" and "C".
        view.getLastShownForm().click("btnrunning");
        assertEquals(List.of("M1 " + ForecastData.md(nextWeek(0)) + " 10 5"), ForecastData.detail(target));
        assertEquals(List.of("D", "C"), List.of(stored(exec.getPkValue()).getString("status"), stored(exec.getPkValue()).getString("enable")));
        view.invokeOperation("calculatesetting");
        FormView dialog = view.getLastShownForm();
        // runningtype "1" with predtime 7200 schedules the run instead, leaving "C" and "A" until
        // the plan fires; afterwards the pair is "D" and "C" again.
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 7200);
        dialog.click("btnrunning");
        DynamicObject saved = stored(exec.getPkValue());
        assertEquals(List.of("C", "A"), List.of(saved.getString("status"), saved.getString("enable")));
        JobClient.firePlan(saved.getString("planid"));
        assertEquals(List.of("D", "C"), List.of(stored(exec.getPkValue()).getString("status"), stored(exec.getPkValue()).getString("enable")));

        view = TestData.bill("mds_planexec", exec.getPkValue());
        // The reopened bill carries five step log rows, and the first tick already returns false
        // at 100 percent.
        assertEquals(5, view.getModel().getEntryRowCount("execlogeentry"));
        ProgressBar bar = view.getControl("progressbarap");
        bar.start();
        assertFalse(bar.tick());
        assertEquals(100, bar.getPercent());
    }

    @Test
    void suspendDisablesTheScheduledPlanFromTheListAndTheForm() {
        DynamicObject exec = TestData.save("mds_planexec", "number", "PE-1", "createorg", 1L, "rplancal", scheme);
        // Scheduling and suspending run once from the list and once from the form. Both paths set
        // enable "E", and firePlan then returns null.
        for (boolean onForm : new boolean[] {false, true}) {
            FormView view = TestData.bill("mds_planexec", exec.getPkValue());
            view.invokeOperation("calculatesetting");
            view.getLastShownForm().getModel().setValue("runningtype", "1");
            view.getLastShownForm().getModel().setValue("predtime", 7200);
            view.getLastShownForm().click("btnrunning");
            if (onForm) {
                TestData.bill("mds_planexec", exec.getPkValue()).invokeOperation("suspend");
            } else {
                ListView list = TestData.list("mds_planexec");
                list.getBillList().selectRows(exec.getPkValue());
                list.invokeOperation("suspend");
            }
            assertEquals("E", stored(exec.getPkValue()).getString("enable"));
            assertNull(JobClient.firePlan(stored(exec.getPkValue()).getString("planid")));
        }
    }

    @Test
    void suspendStopsPlannedExecutionsFromTheFormAndTheList() {
        // Saved without createorg or status, so suspending from the form is refused as not
        // planned.
        DynamicObject exec = TestData.save("mds_planexec", "number", "PE-1", "rplancal", scheme);
        FormView view = TestData.bill("mds_planexec", exec.getPkValue());
        view.invokeOperation("suspend");
        assertEquals(List.of("终止成功0条，失败1条。\nPE-1：非计划状态不能进行终止操作。\n"), view.getMessages());
        exec.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {exec});
        ListView list = TestData.list("mds_planexec");
        DynamicObject other = TestData.save("mds_planexec", "number", "PE-2", "rplancal", scheme);
        list.getBillList().selectRows(exec.getPkValue(), other.getPkValue());
        // With two rows selected, settings are refused with the one-row message, while suspend
        // handles each row separately. PE-1, with status "C", succeeds and gets enable "E"; PE-2
        // fails.
        list.invokeOperation("calculatesetting");
        list.invokeOperation("suspend");
        assertEquals(List.of("一次只能选择一行数据进行设置。", "终止成功1条，失败1条。\nPE-2：非计划状态不能进行终止操作。\n"), list.getMessages());
        assertEquals("E", stored(exec.getPkValue()).getString("enable"));

        list.getBillList().selectRows(other.getPkValue());
        list.invokeOperation("calculatesetting");
        // For PE-2 alone, an empty runningtype fails as before, and running from the dialog then
        // submits it to the background. These two messages sit at indices 2 and 3, after the first
        // two.
        list.getLastShownForm().returnDataToParent(new java.util.HashMap<>(java.util.Map.of("op", 1, "runningtype", "")));
        list.getLastShownForm().close();
        list.invokeOperation("calculatesetting");
        list.getLastShownForm().click("btnrunning");
        assertEquals(List.of("运算提交成功0条，失败1条。\nPE-2：计算请求任务执行失败，请先进行运算设置。\n", "已提交后台运行，通过刷新按钮刷新状态。"),
                list.getMessages().subList(2, 4));
        // The background run leaves five step log rows, with status "D" and enable "C".
        assertEquals(5, stored(other.getPkValue()).getDynamicObjectCollection("execlogeentry").size());
        assertEquals(List.of("D", "C"), List.of(stored(other.getPkValue()).getString("status"), stored(other.getPkValue()).getString("enable")));
    }
}
