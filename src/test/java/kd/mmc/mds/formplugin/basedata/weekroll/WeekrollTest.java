/*
 * Tests the week-roll timing dialog, list and bill form by driving their fields, buttons and
 * operations, then checking messages, return data and stored records. The timing dialog takes its
 * settings as a JSON string in the custom parameter settingstring and returns a JSON string. The
 * list stores that string in the roll's setval, replaces the roll's old schedule plan with a new
 * one, and firing the plan runs the roll to completion. Every test starts from TestData.reset().
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.executor.JobClient;
import kd.mmc.mds.formplugin.TestData;

class WeekrollTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Uses the yyyy-MM-dd HH:mm:ss format that losedate has in the saved settings, giving a loss
     * date later than today.
     */
    private static String tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    /**
     * Opens mds_weekrolltime the way a caller passes saved settings, as a JSON string in
     * settingstring.
     */
    private static FormView timing(String settings) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_weekrolltime");
        parameter.setCustomParam("settingstring", settings);
        return FormView.open(parameter);
    }

    @Test
    void timingDialogReadsAndChecksItsSettings() {
        // Every value is a string in the JSON, yet the model returns predtime as the integer 3600
        // and day1 as a Boolean, so the dialog converts values on load.
        String saved = "{\"isExec\":\"true\",\"runningtype\":\"1\",\"predtime\":\"3600\",\"losedate\":\"" + tomorrow()
                + "\",\"repeat\":\"true\",\"repeattype\":\"0\",\"day1\":\"true\",\"day7\":\"false\"}";
        FormView view = timing(saved);
        assertEquals("1", view.getModel().getValue("runningtype"));
        assertEquals(3600, view.getModel().getValue("predtime"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("day1"));
        view.getModel().setValue("day1", false);
        // With repeat on and the only chosen day cleared, the first check fails and asks for a
        // repeat day.
        view.click("btnok");
        assertEquals("请勾选重复时间。", view.getMessages().get(0));
        view.getModel().setValue("day3", true);
        // A loss date of today fails, because it must be later than the current day.
        view.getModel().setValue("losedate", new java.util.Date());
        view.click("btnok");
        assertEquals("失效时间需要大于当天。", view.getMessages().get(1));
        // A predtime of -1 counts as no appointment time. Messages accumulate in order, which is
        // why the indexes 0, 1 and 2 are used.
        view.getModel().setValue("predtime", -1);
        view.click("btnok");
        assertEquals("请输入预约时间。", view.getMessages().get(2));
        assertFalse(view.isClosed());

        view.getModel().setValue("predtime", 7200);
        // With losedate null the result carries "-1". predtime comes back as the string "7200",
        // and the newly checked day3 comes back as "true".
        view.getModel().setValue("losedate", null);
        view.click("btnrunning");
        JSONObject result = JSON.parseObject((String) view.getReturnData());
        assertEquals("true", result.getString("isExec"));
        assertEquals("7200", result.getString("predtime"));
        assertEquals("-1", result.getString("losedate"));
        assertEquals("true", result.getString("day3"));
        assertTrue(view.isClosed());
    }

    @Test
    void listSchedulesTheRollAndThePlanRunsIt() {
        DynamicObject roll = TestData.save("mds_weekroll", "number", "WR-1");
        DynamicObject oldPlan = TestData.save("sch_schedule", "number", "old");
        // planid holds the old plan's pk as a string, so scheduling has to delete that plan.
        roll.set("planid", String.valueOf(oldPlan.getPkValue()));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {roll});
        ListView list = TestData.list("mds_weekroll");
        list.getBillList().selectRows(roll.getPkValue());
        list.invokeOperation("set");
        FormView dialog = list.getLastShownForm();
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 3600);
        dialog.getModel().setValue("repeat", true);
        dialog.getModel().setValue("day5", true);
        dialog.click("btnrunning");

        assertEquals(List.of("周滚动任务分发成功。"), list.getMessages());
        DynamicObject saved = EntityStore.load("mds_weekroll", roll.getPkValue());
        assertEquals("true", JSON.parseObject(saved.getString("setval")).getString("day5"));
        assertFalse(EntityStore.exists("sch_schedule", oldPlan.getPkValue()));
        DynamicObject plan = EntityStore.load("sch_schedule", saved.getString("planid"));
        assertEquals("1", plan.getString("enable"));
        // predtime 3600 seconds becomes hour 1 of the cron, and day5 becomes FRI.
        assertEquals("0 0 1 ? * FRI", plan.getString("cronexpression"));
        // The roll's jobid must match the pk of the job that the new plan points to.
        assertEquals(saved.getString("jobid"), String.valueOf(plan.getDynamicObject("job").getPkValue()));
        assertEquals("A", saved.getString("execstatus"));

        // Firing the plan runs the roll: status goes from "A" to "D", progress reaches 100, and
        // two log entries are stored.
        JobClient.firePlan(saved.getString("planid"));
        saved = EntityStore.load("mds_weekroll", roll.getPkValue());
        assertEquals("D", saved.getString("execstatus"));
        assertEquals(0, saved.getBigDecimal("calculatepro").compareTo(java.math.BigDecimal.valueOf(100)));
        assertEquals(2, saved.getDynamicObjectCollection("logentry").size());
    }

    @Test
    void listRunsNowOpensTheRollAndStops() {
        DynamicObject roll = TestData.save("mds_weekroll", "number", "WR-1");
        DynamicObject busy = TestData.save("mds_weekroll", "number", "WR-2", "execstatus", "E");
        ListView list = TestData.list("mds_weekroll");
        list.getBillList().selectRows(busy.getPkValue());
        // A roll with execstatus "E" is rejected with a "running, try again later" message.
        list.invokeOperation("exec");
        assertEquals(List.of("正在执行中，请稍后再试。"), list.getMessages());

        list.getBillList().selectRows(roll.getPkValue());
        // Running an idle roll opens its bill form and stores accstatus "C".
        list.invokeOperation("exec");
        FormView bill = list.getLastShownForm();
        assertEquals("周滚动设置", bill.getFormShowParameter().getCaption());
        assertEquals("C", EntityStore.load("mds_weekroll", roll.getPkValue()).getString("accstatus"));

        // Stop acts on the still-selected roll, setting execstatus "C" and progress to 100.
        list.invokeOperation("stop");
        DynamicObject stopped = EntityStore.load("mds_weekroll", roll.getPkValue());
        assertEquals("C", stopped.getString("execstatus"));
        assertEquals(100, stopped.getInt("calculatepro"));
    }

    @Test
    void formRerunsAndFollowsProgress() {
        FormView fresh = TestData.bill("mds_weekroll", null);
        // On an unsaved bill, both set and stop only ask the user to save first.
        fresh.invokeOperation("set");
        fresh.invokeOperation("stop");
        assertEquals(List.of("请先保存数据。", "请先保存数据。"), fresh.getMessages());

        DynamicObject roll = TestData.save("mds_weekroll", "number", "WR-1");
        FormView view = TestData.bill("mds_weekroll", roll.getPkValue());
        ProgressBar bar = view.getControl("progressbarap");
        view.invokeOperation("exec");
        // After exec and rexec the bar has started. A tick returns false and the bar reads 100
        // percent, with the statuses showing on the form.
        view.invokeOperation("rexec");
        assertTrue(bar.isStarted());
        assertFalse(bar.tick());
        assertEquals(100, bar.getPercent());
        assertEquals("D", view.getModel().getValue("execstatus"));
        assertEquals("C", view.getModel().getValue("accstatus"));
        assertEquals(2, EntityStore.load("mds_weekroll", roll.getPkValue()).getDynamicObjectCollection("logentry").size());
        // The run writes its statuses without leaving the model marked as changed.
        assertFalse(view.getModel().getDataChanged());

        view.invokeOperation("stop");
        // After stop, restarting the bar still ticks false and execstatus reads "C".
        bar.start();
        assertFalse(bar.tick());
        assertEquals("C", view.getModel().getValue("execstatus"));
    }
}
