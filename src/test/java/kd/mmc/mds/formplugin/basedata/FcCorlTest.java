/*
 * Tests the mds_corl relation bill and its list, opened through TestData and FormView with a
 * showMode custom parameter. setUp saves two version groups numbered "0" and "1". Group 0 gets
 * three status-C versions (F1 to F3) and F4 in status A, and group 1 gets two status-C versions
 * (P1, P2). The tests check that the list filters by mode and sorts newest first, that the bill's
 * fields and toolbar follow its mode, and which versions each lookup field offers once others are
 * chosen.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.mmc.mds.formplugin.TestData;

class FcCorlTest {
    private DynamicObject f1;
    private DynamicObject f2;
    private DynamicObject f3;
    private DynamicObject p1;
    private DynamicObject p2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject forecast = TestData.save("mds_vrdsgroup", "number", "0");
        DynamicObject plan = TestData.save("mds_vrdsgroup", "number", "1");
        // f1 to f3 are kept for the lookup test, where f3 fills the first source and f1 the
        // target.
        f1 = TestData.save("mds_vrds", "number", "F1", "group", forecast, "status", "C");
        f2 = TestData.save("mds_vrds", "number", "F2", "group", forecast, "status", "C");
        f3 = TestData.save("mds_vrds", "number", "F3", "group", forecast, "status", "C");
        // F4 is never assigned to a field, yet it must stay out of every lookup result, which
        // shows status-A versions are excluded.
        TestData.save("mds_vrds", "number", "F4", "group", forecast, "status", "A");
        p1 = TestData.save("mds_vrds", "number", "P1", "group", plan, "status", "C");
        p2 = TestData.save("mds_vrds", "number", "P2", "group", plan, "status", "C");
    }

    /**
     * Clicks the lookup field, takes the list form that the click shows and returns the number of
     * each listed row in list order, so results can be compared with an ordered List.
     */
    private static List<String> f7Numbers(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        ListView f7 = TestData.shownList(view);
        return f7.getBillList().getData().stream().map(v -> v.getString("number")).collect(Collectors.toList());
    }

    /**
     * Opens a new mds_corl bill with showMode as its custom parameter; the empty mode "" is used
     * below to reach the bill's timeout message.
     */
    private static FormView bill(String showMode) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mds_corl");
        parameter.setCustomParam("showMode", showMode);
        return FormView.open(parameter);
    }

    @Test
    void listShowsTheRecordsOfItsModeNewestFirst() {
        // The createtime values 1000 and 2000 ms fix the order. The P1 row at 3000 would sort
        // first, but it belongs to the plan group, so in Forecast mode it must not appear at all.
        DynamicObject older = TestData.save("mds_corl", "tgtvrnnum", f1, "createtime", new Date(1000));
        DynamicObject newer = TestData.save("mds_corl", "tgtvrnnum", f2, "createtime", new Date(2000));
        TestData.save("mds_corl", "tgtvrnnum", p1, "createtime", new Date(3000));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_corl");
        parameter.setCustomParam("showMode", "Forecast");
        ListView list = TestData.list(parameter);
        // The caption is read back from the passed parameter, so opening the list writes the
        // mode's caption into it.
        assertEquals("预测关系记录", parameter.getCaption());
        assertEquals(List.of(newer.getPkValue(), older.getPkValue()),
                list.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // A new bill opened from this list takes on the list's mode: corltype becomes Forecast and
        // the bill gets the same caption.
        list.invokeOperation("new");
        FormView bill = list.getLastShownForm();
        assertEquals("Forecast", bill.getModel().getValue("corltype"));
        assertEquals("预测关系记录", bill.getFormShowParameter().getCaption());
    }

    @Test
    void billFollowsItsModeAndToolbar() {
        FormView forecast = bill("Forecast");
        // In Forecast mode vrntype is hidden, and bar_enable stays disabled until the disable
        // operation has run.
        assertFalse(forecast.isVisible("vrntype"));
        assertFalse(forecast.isEnabled("bar_enable"));
        forecast.invokeOperation("disable");
        assertTrue(forecast.isEnabled("bar_enable"));
        // MDS mode makes vrntype mandatory and writes the mode into corltype. An empty showMode
        // yields exactly one message and nothing else.
        FormView mds = bill("MDS");
        assertTrue(((ComboEdit) mds.getControl("vrntype")).isMustInput());
        assertEquals("MDS", mds.getModel().getValue("corltype"));
        assertEquals(List.of("当前表单会话超时，请重新打开列表后再进入单据。"), bill("").getMessages());
    }

    @Test
    void versionLookUpsSkipUsedAndOtherGroups() {
        FormView forecast = bill("Forecast");
        // With F3 as row 0's source, the target lookup offers F1 and F2: F3 is already used and F4
        // has status A.
        forecast.getModel().createNewEntryRow("entryentity");
        forecast.getModel().setValue("srcvrnnum", f3.getPkValue(), 0);
        assertEquals(List.of("F1", "F2"), f7Numbers(forecast, "tgtvrnnum"));
        // After F1 becomes the target, a second row's source lookup is left with F2, because F1
        // (target) and F3 (row 0's source) are both used.
        forecast.getModel().setValue("tgtvrnnum", f1.getPkValue());
        forecast.getModel().createNewEntryRow("entryentity");
        assertEquals(List.of("F2"), f7Numbers(forecast, "srcvrnnum"));

        FormView mds = bill("MDS");
        // In MDS mode the first source lookup, made with no vrntype on the row, produces a message
        // asking for a version type.
        mds.getModel().setValue("tgtvrnnum", p1.getPkValue());
        mds.getModel().createNewEntryRow("entryentity");
        f7Numbers(mds, "srcvrnnum");
        assertEquals("请选择一个版本类别。", mds.getMessages().get(0));
        // With vrntype "1" on row 0 the lookup offers P2 alone: P1 is excluded as the target, and
        // no group-0 version appears.
        mds.getModel().setValue("vrntype", "1", 0);
        assertEquals(List.of("P2"), f7Numbers(mds, "srcvrnnum"));
    }
}
