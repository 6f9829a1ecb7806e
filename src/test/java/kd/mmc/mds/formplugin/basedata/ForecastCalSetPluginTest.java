/*
 * Drives the mds_forecastcalset dialog. The dialog gets scheme settings through custom parameters
 * and hands the edited settings back to its caller as a map. The first test checks how opening
 * values fill the fields and how later edits to runningtype, losedate, repeattype and repeat
 * reset, clear or hide other fields. It also checks that billstatus C locks the dialog. The second
 * test checks the order of the confirm buttons' validation messages, then the map returned with op
 * 1 and the cancel result with op 2.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.mmc.mds.formplugin.TestData;

class ForecastCalSetPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Arguments must come as key, value pairs. Each pair becomes one custom parameter, and an odd
     * count fails with an ArrayIndexOutOfBoundsException when params[i + 1] is read.
     */
    private static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_forecastcalset");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    @Test
    void opensWithTheSchemeSettingsAndAppliesFieldRules() {
        // daysofweek "7,1" is split into the day7 and day1 checkboxes. With billstatus A and
        // runningtype 1, predtime is editable but btnok and btnrunning start disabled.
        FormView view = open("billstatus", "A", "runningtype", "1", "repeat", true, "predtime", 3600, "repeattype", "0",
                "daysofweek", "7,1", "hidden", "0");
        assertEquals(3600, view.getModel().getValue("predtime"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("day7"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("day1"));
        assertTrue(view.isEnabled("predtime"));
        assertFalse(view.isEnabled("btnok"));
        assertFalse(view.isEnabled("btnrunning"));

        // Setting runningtype to 0 resets predtime to -1 and locks it. Any date typed into
        // losedate is cleared, and switching repeattype to 1 clears the week checkboxes.
        view.getModel().setValue("runningtype", "0");
        assertEquals(-1, view.getModel().getValue("predtime"));
        assertFalse(view.isEnabled("predtime"));
        view.getModel().setValue("losedate", new Date());
        assertNull(view.getModel().getValue("losedate"));
        view.getModel().setValue("repeattype", "1");
        assertEquals(Boolean.FALSE, view.getModel().getValue("day7"));
        // Turning repeat off hides repeattype, and an empty runningtype locks predtime as 0 does.
        view.getModel().setValue("repeat", false);
        assertFalse(view.isVisible("repeattype"));

        view.getModel().setValue("runningtype", "");
        assertFalse(view.isEnabled("predtime"));

        // billstatus C makes the dialog read-only: predtime, runningtype, the month box m1 and
        // both confirm buttons are all disabled.
        FormView planned = open("billstatus", "C", "runningtype", "1");
        assertFalse(planned.isEnabled("predtime"));
        assertFalse(planned.isEnabled("runningtype") || planned.isEnabled("m1") || planned.isEnabled("btnok") || planned.isEnabled("btnrunning"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buttonsCheckAndReturnTheSettings() {
        // Each click below fails one check and adds one message, in this order: missing predtime,
        // repeat on with no repeattype, week type with no day, month type with no day. The list
        // assertion fixes that order.
        FormView view = open();
        view.getModel().setValue("runningtype", "1");
        view.click("btnok");
        view.getModel().setValue("predtime", 0);
        view.getModel().setValue("repeat", true);
        view.getModel().setValue("repeattype", null);
        view.click("btnok");
        view.getModel().setValue("repeattype", "0");
        view.click("btnok");
        view.getModel().setValue("repeattype", "1");
        view.click("btnrunning");
        assertEquals(List.of("预约时间不能为空，请输入预约时间。", "重复运算选择时，时间重复类型不能为空。",
                "时间重复类型为周时，请选择周内的计划执行时间。", "时间重复类型为月时，请选择月内的计划执行时间。"), view.getMessages());
        // Ticking m15 meets the month check, so btnrunning returns op 1 with daysofmon ["15"] and
        // closes the dialog. predtime 0 counts as entered.
        view.getModel().setValue("m15", true);
        view.click("btnrunning");
        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        assertEquals(1, result.get("op"));
        assertEquals("1", result.get("runningtype"));
        assertEquals(0, result.get("predtime"));
        assertEquals(List.of("15"), result.get("daysofmon"));
        assertTrue(view.isClosed());

        // Cancel on a fresh dialog returns a map holding only op 2.
        view = open();
        view.click("btncancel");
        assertEquals(Map.of("op", 2), view.getReturnData());
    }
}
