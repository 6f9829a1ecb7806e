package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PurCalcsDemandPlanPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Moves the current time by whole days; the time of day is kept.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    /**
     * Reads the numbers from the list that clicking the look-up opened, in the order it shows
     * them.
     */
    private static List<String> f7(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        return TestData.shownList(view).getBillList().getData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
    }

    @Test
    void fieldRulesFollowTheSourceTypeDatesBomAndQuota() {
        FormView view = TestData.bill("mds_rplancal", null);
        assertFalse(view.isVisible("dummysite"));
        assertFalse(view.isVisible("setoffverid"));
        assertTrue(view.isEnabled("enable"));
        assertFalse(view.isEnabled("disable"));

        // stype "3" switches sourcetype, shows setoffverid and renames the caption of sourcename;
        // going back to "2" reverses each of these.
        view.getModel().setValue("stype", "3");
        assertEquals("mds_setoffsetting", view.getModel().getValue("sourcetype"));
        assertTrue(view.isVisible("setoffverid"));
        assertEquals("预测冲减定义", ((FieldEdit) view.getControl("sourcename")).getCaption().toString());
        view.getModel().setValue("stype", "2");
        assertEquals("mds_vrds", view.getModel().getValue("sourcetype"));
        assertFalse(view.isVisible("setoffverid"));
        assertEquals("预测确认状态", ((FieldEdit) view.getControl("billstatuscheckbox")).getCaption().toString());

        // A start date in the past is cleared, not kept; an end before the start (5 days on versus
        // 2) is cleared too.
        view.getModel().setValue("start", day(-1));
        assertNull(view.getModel().getValue("start"));
        view.getModel().setValue("start", day(5));
        view.getModel().setValue("end", day(2));
        assertNull(view.getModel().getValue("end"));
        // Picking a BOM type makes openlv mandatory.
        view.getModel().setValue("bomtype", TestData.save("bd_bom", "number", "BOM-1"));
        assertTrue(((FieldEdit) view.getControl("openlv")).isMustInput());
        view.getModel().setValue("isquota", true);
        assertTrue(view.isVisible("dummysite"));
        view.getModel().setValue("deduct_h", 3);
        // Ticking deduct resets deduct_h to 0, here from 3.
        view.getModel().setValue("deduct", true);
        assertEquals(0, view.getModel().getValue("deduct_h"));
    }

    @Test
    void pickListsAreFilteredBySourceTypeAndVersion() {
        // T is in the same group as D1 yet is not offered for stype "0", so the target version is
        // left out of its own source list.
        DynamicObject demand = TestData.save("mds_vrdsgroup", "number", "1");
        DynamicObject forecast = TestData.save("mds_vrdsgroup", "number", "0");
        DynamicObject target = TestData.save("mds_vrds", "number", "T", "group", demand);
        TestData.save("mds_vrds", "number", "F1", "group", forecast);
        TestData.save("mds_vrds", "number", "D1", "group", demand);
        FormView view = TestData.bill("mds_rplancal", null);
        view.getModel().setValue("stype", "2");
        view.getModel().setValue("predversion", target);
        assertEquals(List.of("F1"), f7(view, "sourcename"));
        view.getModel().setValue("stype", "0");
        assertEquals(List.of("D1"), f7(view, "sourcename"));

        // With no source definition picked, the setoffverid look-up only shows a prompt.
        view.getModel().setValue("stype", "3");
        ((BasedataEdit) view.getControl("setoffverid")).click();
        assertEquals(List.of("未选择“来源版本”。"), view.getMessages().subList(2, view.getMessages().size())); // after two look-ups' licence refusals
        DynamicObject setoff = TestData.save("mds_setoffsetting", "number", "SO-1");
        view.getModel().setValue("sourcename", setoff);
        // The setoff version look-up lists the versions linked to the chosen definition in
        // t_mds_fnreport; without this row T would not be offered.
        DB.execute(new DBRoute("pur"), "insert into t_mds_fnreport(fsetid, fsetoffverid) values(?, ?)",
                new Object[] {setoff.getPkValue(), target.getPkValue()});
        assertEquals(List.of("T"), f7(view, "setoffverid"));
    }

    @Test
    void planGroupPickListIsLimitedToTheTargetVersionsOrg() {
        DynamicObject org = TestData.save("bos_org", "name", "工厂");
        TestData.save("mds_plangroup", "number", "G1", "createorg", org);
        TestData.save("mds_plangroup", "number", "G2", "createorg", TestData.save("bos_org", "name", "总部"));
        FormView version = TestData.bill("mds_vrds", null);
        // The version is saved first so it has an id to point predversion at.
        version.invokeOperation("save");
        FormView view = TestData.bill("mds_rplancal", null);
        view.getModel().setValue("predversion", version.getModel().getValue("id"));
        ((BasedataEdit) view.getControl("plangrp")).click();
        assertEquals(List.of("“使用组织”为空。"), view.getMessages());

        version.getModel().setValue("org", org.getPkValue());
        version.invokeOperation("save");
        // predversion is set again after the org change; the look-up uses the org read at that
        // point.
        view.getModel().setValue("predversion", version.getModel().getValue("id"));
        assertEquals(List.of("G1"), f7(view, "plangrp"));
    }

    @Test
    void settingsScheduleTheSchemeAndCalculatingOpensAnExecution() {
        TestData.save("bos_org", "id", 1L, "name", "总部");
        DynamicObject scheme = TestData.save("mds_rplancal", "billno", "RP-1", "stype", "2", "sourcetype", "mds_vrds");
        FormView view = TestData.bill("mds_rplancal", scheme.getPkValue());
        view.invokeOperation("enable");
        assertEquals(List.of(false, true), List.of(view.isEnabled("enable"), view.isEnabled("disable")));
        view.itemClick("calculatesetting", "calculatesetting");
        FormView dialog = view.getLastShownForm();
        // The dialog's values are persisted on the scheme: "C", "A" and predtime 3600, with an
        // enabled schedule.
        dialog.getModel().setValue("runningtype", "1");
        dialog.getModel().setValue("predtime", 3600);
        dialog.click("btnrunning");
        DynamicObject saved = EntityStore.load("mds_rplancal", scheme.getPkValue());
        assertEquals(List.of("C", "A", 3600), List.of(saved.getString("billstatus"), saved.getString("calstatus"), saved.getInt("predtime")));
        assertEquals("1", EntityStore.load("sch_schedule", saved.getString("planid")).getString("enable"));
        assertEquals("已提交后台运行，通过刷新按钮刷新状态。", view.getMessages().get(0));

        // Calculating from the bill stores the execution at once and leaves the scheme's "modify"
        // lock held by "1".
        view.invokeOperation("calculating");
        FormView exec = view.getLastShownForm();
        assertEquals("mds_planexec", exec.getFormId());
        assertEquals(List.of("已提交后台运行，通过刷新按钮刷新状态。"), exec.getMessages());
        DynamicObject stored = EntityStore.load("mds_planexec", exec.getModel().getValue("id"));
        assertEquals(scheme.getPkValue(), stored.getDynamicObject("rplancal").getPkValue());
        assertEquals("1", MutexHelper.getHolder("mds_rplancal", String.valueOf(scheme.getPkValue()), "modify"));
    }
}
