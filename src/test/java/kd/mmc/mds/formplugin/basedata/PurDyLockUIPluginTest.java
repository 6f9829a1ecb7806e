/*
 * Runs the same checks against mds_rplancalset. Opening parameters fill predtime and the month
 * checkboxes, losedate is always cleared, and runningtype 0 or empty locks predtime. billstatus C
 * locks the dialog. btnrunning refuses a missing predtime, btnok returns the settings with op 0,
 * and btncancel returns op 2.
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

class PurDyLockUIPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Takes key, value pairs in the same way, so the argument count must be even.
     */
    private static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_rplancalset");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    @Test
    void opensWithTheStoredSettingsAndAppliesFieldRules() {
        // daysofmon "1,31" sets m1 and m31, and predtime 60 is kept as given.
        FormView view = open("billstatus", "A", "runningtype", "1", "repeat", true, "predtime", 60, "repeattype", "1",
                "daysofmon", "1,31", "hidden", "0");
        assertEquals(List.of(60, true, true), List.of(view.getModel().getValue("predtime"), view.getModel().getValue("m1"),
                view.getModel().getValue("m31")));
        assertTrue(view.isEnabled("predtime"));
        assertFalse(view.isEnabled("btnrunning"));
        view.getModel().setValue("losedate", new Date());
        assertNull(view.getModel().getValue("losedate"));
        view.getModel().setValue("runningtype", "0");
        assertFalse(view.isEnabled("predtime"));
        view.getModel().setValue("runningtype", "");
        assertFalse(view.isEnabled("predtime"));

        // With billstatus C the week box day1 is locked along with runningtype and both buttons.
        FormView planned = open("billstatus", "C", "runningtype", "1");
        assertFalse(planned.isEnabled("predtime"));
        assertFalse(planned.isEnabled("runningtype") || planned.isEnabled("day1") || planned.isEnabled("btnok") || planned.isEnabled("btnrunning"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buttonsReturnTheSettingsOrRefuseAMissingTime() {
        // Here btnrunning with no predtime yields the single missing-time message. After predtime
        // 0, a weekly repeat and day7 are set, btnok returns op 0, runningtype "1" and daysofweek
        // ["7"].
        FormView view = open();
        view.getModel().setValue("runningtype", "1");
        view.click("btnrunning");
        assertEquals(List.of("预约时间不能为空，请输入预约时间。"), view.getMessages());
        view.getModel().setValue("predtime", 0);
        view.getModel().setValue("repeat", true);
        view.getModel().setValue("repeattype", "0");
        view.getModel().setValue("day7", true);
        view.click("btnok");
        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        assertEquals(List.of(0, "1", List.of("7")), List.of(result.get("op"), result.get("runningtype"), result.get("daysofweek")));
        view = open();
        view.click("btncancel");
        assertEquals(Map.of("op", 2), view.getReturnData());
    }
}
