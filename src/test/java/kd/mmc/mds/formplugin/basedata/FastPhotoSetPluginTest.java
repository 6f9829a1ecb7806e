/*
 * Checks the snapshot-settings dialog, which opens with a bill's entity number and an optional
 * version id. It covers which versions the reqtype2 list offers, how runningtype, repeat and
 * losedate drive the other controls, and the checks btnrunning makes before it returns a settings
 * map and closes; btncancel returns only op 2.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.mmc.mds.formplugin.TestData;

class FastPhotoSetPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    static FormView open(String entityNumber, Object versionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mds_fastphotoset");
        p.setCustomParam("entityNumber", entityNumber);
        p.setCustomParam("fcvrnnumId", versionId);
        // openType is "edit" only when a version id is given; without one, the dialog opens as
        // new.
        p.setCustomParam("openType", versionId == null ? null : "edit");
        p.setCustomParam("billstatus", "A");
        return FormView.open(p);
    }

    static List<Object> f7(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        // Returns the primary keys of the rows in the list the click opened, in list order.
        return TestData.shownList(view).getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void versionsOfferedAreAuditedEnabledOnesOfTheBillsType() {
        // Only v1 and v2 have vertype "1", status "C" and enabled "1". Each of the other three
        // records differs in exactly one of these.
        DynamicObject v1 = TestData.save("mds_vrds", "vertype", "1", "status", "C", "enable", "1");
        DynamicObject v2 = TestData.save("mds_vrds", "vertype", "1", "status", "C", "enable", "1");
        TestData.save("mds_vrds", "vertype", "0", "status", "C", "enable", "1");
        TestData.save("mds_vrds", "vertype", "1", "status", "A", "enable", "1");
        TestData.save("mds_vrds", "vertype", "1", "status", "C", "enable", "0");
        FormView view = open("mds_mdsplandata", null);
        // Running type defaults to "0", with predtime disabled and reqtype1 hidden.
        assertEquals("0", view.getModel().getValue("runningtype"));
        assertFalse(view.isEnabled("predtime") || view.isVisible("reqtype1"));
        ((BasedataEdit) view.getControl("reqtype2")).click();
        // Before a snapshot type is chosen, the click shows a message and opens no list.
        assertEquals("请先选择快照类型。", view.getMessages().get(0));
        assertTrue(view.getShownForms().isEmpty());
        view.getModel().setValue("fastphototype", "mds_vrds");
        assertEquals(List.of(v1.getPkValue(), v2.getPkValue()), f7(view, "reqtype2"));

        view = open("mds_mdsplandata", v2.getPkValue());
        // In edit mode the type is locked, and the list offers only the version passed in.
        assertFalse(view.isEnabled("fastphototype"));
        view.getModel().setValue("fastphototype", "mds_vrds");
        assertEquals(List.of(v2.getPkValue()), f7(view, "reqtype2"));
        // An empty running type disables predtime. Type "1" enables it and shows losedate.
        view.getModel().setValue("runningtype", "");
        assertFalse(view.isEnabled("predtime"));
        view.getModel().setValue("runningtype", "1");
        assertTrue(view.isEnabled("predtime") && view.isVisible("losedate"));
        view.getModel().setValue("repeat", true);
        assertTrue(view.isVisible("repeattype"));
        // A lose date one day (86400000 ms) in the past is rejected and cleared to null.
        view.getModel().setValue("losedate", new Date(System.currentTimeMillis() - 86400000L));
        assertNull(view.getModel().getValue("losedate"));
    }

    @Test
    void runReturnsTheSettingsAfterItsChecks() {
        DynamicObject v1 = TestData.save("mds_vrds", "vertype", "1", "status", "C", "enable", "1");
        FormView untyped = open("mds_mdsplandata", v1.getPkValue());
        untyped.click("btnrunning");
        assertEquals(List.of("请先选择快照类型。"), untyped.getMessages());
        FormView view = open("mds_mdsplandata", v1.getPkValue());
        view.getModel().setValue("fastphototype", "mds_vrds");
        view.getModel().setValue("reqtype2", List.of(v1.getPkValue()));
        view.getModel().setValue("runningtype", "1");
        // A predtime of -1 is treated as empty.
        view.getModel().setValue("predtime", -1);
        view.click("btnrunning");
        assertEquals("预约时间不能为空，请输入预约时间。", view.getMessages().get(0));
        view.getModel().setValue("predtime", 3600);
        view.getModel().setValue("repeat", true);
        view.getModel().setValue("repeattype", "0");
        view.click("btnrunning");
        // A weekly repeat (repeattype "0") needs a weekday. This is the second message because
        // messages build up.
        assertEquals("时间重复类型为周时，请选择周内的计划执行时间。", view.getMessages().get(1));
        view.getModel().setValue("day1", true);
        view.click("btnrunning");
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) view.getReturnData();
        // op 1 marks a run. reqtype comes back as a set of id strings, and the checked day1
        // appears in daysofweek as "1".
        assertEquals(List.of(1, "1", Set.of(v1.getPkValue().toString()), "mds_vrds", 3600, List.of("1")),
                List.of(settings.get("op"), settings.get("runningtype"), settings.get("reqtype"), settings.get("fastphototype"),
                        settings.get("predtime"), settings.get("daysofweek")));
        assertTrue(view.isClosed());

        view = open("mds_mdsplandata", null);
        view.click("btncancel");
        // Cancel returns only op 2.
        assertEquals(Map.of("op", 2), view.getReturnData());
    }
}
