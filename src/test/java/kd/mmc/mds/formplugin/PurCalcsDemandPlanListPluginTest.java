/*
 * Drives the list of demand-plan calculation schemes (mds_rplancal) through the test host and
 * checks what its toolbar does to stored schemes and schedule plans. Each test builds schemes, and
 * forecast versions where a calculation runs, then opens the list, selects rows and clicks toolbar
 * items. It then reads fresh copies from EntityStore to see what the list plug-in wrote. The first
 * test follows one scheme through setting, a fired schedule plan, stop and delete; the second
 * covers the log button and the one-row rule of the calculating operation.
 */
package kd.mmc.mds.formplugin;

import static kd.mmc.mds.formplugin.ForecastData.nextWeek;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;

class PurCalcsDemandPlanListPluginTest {
    @BeforeEach
    void setUp() {
        // Every test needs an empty store and user "1" as the request context; the first test
        // switches the context away and back for its mutex step.
        TestData.reset();
    }

    /**
     * Reloads the scheme by its key so assertions see the stored values, not the fields of the
     * object the test built.
     */
    private static DynamicObject stored(DynamicObject scheme) {
        return EntityStore.load("mds_rplancal", scheme.getPkValue());
    }

    @Test
    void openingMarksLapsedSchemesAndSettingsScheduleTheSelectedOne() throws ParseException {
        // A lose date of yesterday makes RP-0 lapsed: it is saved with billstatus "C", and merely
        // opening the list must turn it into "D".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        DynamicObject lapsed = TestData.save("mds_rplancal", "billno", "RP-0", "billstatus", "C", "losedate", c.getTime());
        DynamicObject source = ForecastData.version("SRC", "0", null);
        DynamicObject target = ForecastData.version("TGT", "0", null);
        // One forecast row on the source version, with material M1, the date nextWeek(0) and the
        // two quantities 10 and 5 that the fired plan must copy to the target.
        ForecastData.data(source, new Object[] {ForecastData.material("M1"), nextWeek(0), 10, 5});
        // With change way "0" and a mod of 100, the fired calculation is expected to copy 10 and 5
        // unchanged into the target version.
        DynamicObject scheme = TestData.save("mds_rplancal", "billno", "RP-1", "stype", "2", "sourcetype", "mds_vrds", "sourcename", source,
                "predversion", target, "changeway", "0", "mod", new BigDecimal(100), "outlookperiod", 60);
        ListView list = TestData.list("mds_rplancal");
        assertEquals("D", stored(lapsed).getString("billstatus"));

        // With nothing selected, the setting button must only post the select-data message.
        list.itemClick("tblcalset", "tblcalset");
        assertEquals(List.of("请选择要执行的数据。"), list.getMessages());
        list.getBillList().selectRows(scheme.getPkValue());
        list.itemClick("tblcalset", "tblcalset");
        // Running from the setting form with its defaults saves the scheme as billstatus "C",
        // calstatus "B", and stores the new schedule plan's key in planid.
        list.getLastShownForm().click("btnrunning");
        assertEquals(List.of("C", "B"), List.of(stored(scheme).getString("billstatus"), stored(scheme).getString("calstatus")));
        String planId = stored(scheme).getString("planid");
        assertEquals("1", EntityStore.load("sch_schedule", planId).getString("enable"));
        String cron = EntityStore.load("sch_schedule", planId).getString("cronexpression");
        // The cron string holds second, minute, hour, day, month and year, so parsing it with the
        // matching pattern yields the run time, which must lie within one minute of now.
        assertTrue(Math.abs(new SimpleDateFormat("s m H d M ? yyyy").parse(cron).getTime() - System.currentTimeMillis()) < 60000);
        // Firing the plan runs the calculation: the target then holds the source row, and the
        // scheme moves to billstatus "D", calstatus "C".
        JobClient.firePlan(planId);
        assertEquals(List.of("M1 " + ForecastData.md(nextWeek(0)) + " 10 5"), ForecastData.detail(target));
        assertEquals(List.of("D", "C"), List.of(stored(scheme).getString("billstatus"), stored(scheme).getString("calstatus")));

        // A scheme with only a bill number checks the timed path, where running type "1" with
        // predtime 3600 leaves calstatus "A" instead of "B".
        DynamicObject planned = TestData.save("mds_rplancal", "billno", "RP-2");
        list.getBillList().selectRows(planned.getPkValue());
        list.itemClick("tblcalset", "tblcalset");
        list.getLastShownForm().getModel().setValue("runningtype", "1");
        list.getLastShownForm().getModel().setValue("predtime", 3600);
        list.getLastShownForm().click("btnrunning");
        assertEquals(List.of("C", "A"), List.of(stored(planned).getString("billstatus"), stored(planned).getString("calstatus")));
        planId = stored(planned).getString("planid");
        // User "2" takes the calculatesetting mutex on the scheme, then the context returns to
        // user "1", so the setting form opens on a locked scheme and its OK button must be
        // disabled.
        RequestContext.set(new RequestContext("2", 1L));
        MutexHelper.require("mds_rplancal", String.valueOf(planned.getPkValue()), "calculatesetting", true, new StringBuilder());
        RequestContext.set(new RequestContext("1", 1L));
        list.itemClick("tblcalset", "tblcalset");
        FormView readOnly = list.getLastShownForm();
        assertFalse(readOnly.isEnabled("btnok"));
        MutexHelper.release("mds_rplancal", String.valueOf(planned.getPkValue()), "calculatesetting");

        // Stop acts on the still-selected RP-2: calstatus becomes "E" and its schedule plan is
        // disabled; delete then removes that plan from the store.
        list.itemClick("tblstop", "tblstop");
        assertEquals("E", stored(planned).getString("calstatus"));
        assertEquals("0", EntityStore.load("sch_schedule", planId).getString("enable"));
        list.itemClick("tbldelete", "tbldelete");
        assertFalse(EntityStore.exists("sch_schedule", planId));
    }

    @Test
    void failureLogShowsOnlyTheLogAndCalculatingOpensOneExecution() {
        // The failed scheme carries its error text in runninglog_tag and the other has none, so
        // the log button posts the no-error message first and the stored text second, in click
        // order.
        DynamicObject failed = TestData.save("mds_rplancal", "billno", "RP-1", "calstatus", "D", "runninglog_tag", "版本：T已被禁用。");
        DynamicObject other = TestData.save("mds_rplancal", "billno", "RP-2", "runningtype", "0");
        ListView list = TestData.list("mds_rplancal");
        list.getBillList().selectRows(other.getPkValue());
        list.itemClick("tbllog", "tbllog");
        list.getBillList().selectRows(failed.getPkValue());
        list.itemClick("tbllog", "tbllog");
        assertEquals(List.of("无错误信息。", "版本：T已被禁用。"), list.getMessages());
        // Showing logs must not create any schedule job.
        assertEquals(0, EntityStore.loadAll("sch_job").size());

        // With two rows selected the calculating operation refuses; its message is the third,
        // after the two log messages.
        list.getBillList().selectRows(failed.getPkValue(), other.getPkValue());
        list.invokeOperation("calculating");
        assertEquals("只能选择一条数据进行运算。", list.getMessages().get(2));
        // With one row it opens an execution form bound to that scheme and stores exactly one
        // mds_planexec record.
        list.getBillList().selectRows(other.getPkValue());
        list.invokeOperation("calculating");
        FormView exec = list.getLastShownForm();
        assertEquals(other.getPkValue(), ((DynamicObject) exec.getModel().getValue("rplancal")).getPkValue());
        assertEquals(1, EntityStore.loadAll("mds_planexec").size());
    }
}
