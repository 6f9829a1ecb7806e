/*
 * Drives the stock-up forms through TestData's views and checks what each plugin shows, fills,
 * limits and returns. It covers org defaulting on a new stock status, the fetch setting tied to
 * plan type, the stock-up mode and status adjust dialogs, the contract type picker, the general
 * log summary and the status list plugin. Every test starts from TestData.reset(), saves the
 * records it needs, opens a bill, form or list and acts on its controls. It then asserts on the
 * model, the messages, the return data or the list that a click shows.
 */
package kd.mmc.mds.formplugin.stockup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.mmc.mds.formplugin.TestData;

class StockUpFormsTest {
    @BeforeEach
    void setUp() {
        // The exact id lists asserted below hold only if the store carries nothing saved by
        // another test.
        TestData.reset();
    }

    @Test
    void newStockStatusTakesTheCurrentOrg() {
        // Org 1 is the only org saved, and the new stock status is expected to take it as both use
        // org and create org.
        TestData.save("bos_org", "id", 1L, "name", "总部");
        FormView view = TestData.bill("mds_stockstatus", null);
        assertEquals("总部", ((DynamicObject) view.getModel().getValue("useorg")).getString("name"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        // After saveandnew the form's show parameter carries the use org id as the string "1", not
        // as the Long 1L saved above.
        view.invokeOperation("saveandnew");
        assertEquals("1", view.getFormShowParameter().getCustomParam("useorgId"));
    }

    @Test
    void schemeFetchSettingFollowsPlanType() {
        DynamicObject bom = TestData.save("mds_datafetchset", "type", "A");
        DynamicObject history = TestData.save("mds_datafetchset", "type", "B");
        FormView view = TestData.bill("mds_stockupscheme", null);
        // A fetch setting chosen under plan type A must be cleared when the plan type switches to
        // B, since bom is of type A.
        view.getModel().setValue("plantype", "A");
        view.getModel().setValue("datafetchset", bom.getPkValue());
        view.getModel().setValue("plantype", "B");
        assertNull(view.getModel().getValue("datafetchset"));

        ((BasedataEdit) view.getControl("datafetchset")).click();
        // The F7 then lists only the type B setting, so the picker follows the current plan type.
        ListView f7 = TestData.shownList(view);
        assertEquals(List.of(history.getPkValue()), TestData.ids(f7));
        f7.getBillList().selectRows(history.getPkValue());
        f7.returnSelection();
        assertEquals(history.getPkValue(), ((DynamicObject) view.getModel().getValue("datafetchset")).getPkValue());
    }

    @Test
    void stockUpModeShowsTheChosenFieldAndReturnsIt() {
        DynamicObject made = TestData.save("mds_stockstatus", "name", "已备货");
        FormView view = TestData.form("mds_stockupmode");
        // The value field stays hidden until a field to edit is chosen, and OK with no choice
        // shows a message and keeps the dialog open.
        assertFalse(view.isVisible("backupbom"));
        view.click("btnok");
        assertEquals(List.of("请先选择要修改的字段。"), view.getMessages());
        assertFalse(view.isClosed());
        // Choosing backupbom shows that value field and hides the stockupmode one.
        view.getModel().setValue("editefield", "backupbom");
        assertTrue(view.isVisible("backupbom"));
        assertFalse(view.isVisible("stockupmode"));
        view.getModel().setValue("backupbom", made.getPkValue());
        view.click("btnok");
        // The return data is a map of the chosen field name under "field" and its base data value
        // under "value".
        Map<?, ?> result = (Map<?, ?>) view.getReturnData();
        assertEquals("backupbom", result.get("field"));
        assertEquals(made.getPkValue(), ((DynamicObject) result.get("value")).getPkValue());
        assertTrue(view.isClosed());
    }

    @Test
    void contractTypesArePickedFromAuditedEnabledOnes() {
        DynamicObject sale = TestData.save("conm_type", "number", "XS", "name", "销售合同", "status", "C");
        DynamicObject buy = TestData.save("conm_type", "number", "CG", "name", "采购合同", "status", "C");
        // This status A type is left out of the picker, which lists only the two status C types in
        // the order they were saved.
        TestData.save("conm_type", "number", "ZL", "name", "租赁合同", "status", "A");
        FormView view = TestData.bill("mds_materialbackup", null);
        view.click("conmtypename");
        ListView list = TestData.shownList(view);
        assertEquals(List.of(sale.getPkValue(), buy.getPkValue()), TestData.ids(list));
        list.getBillList().selectRows(sale.getPkValue(), buy.getPkValue());
        list.returnSelection();
        // A multi-pick writes three parallel comma-joined strings, numbers, names and ids, each in
        // selection order.
        assertEquals("XS,CG", view.getModel().getValue("conmtypenumber"));
        assertEquals("销售合同,采购合同", view.getModel().getValue("conmtypename"));
        assertEquals(sale.getPkValue() + "," + buy.getPkValue(), view.getModel().getValue("conmtypeid"));

        view.click("conmtypename");
        list = TestData.shownList(view);
        // Fifty-one types are saved after the list is shown, one over the limit; selecting them
        // all gives the limit message and leaves the earlier XS,CG choice as it was.
        Object[] many = new Object[51];
        for (int i = 0; i < many.length; i++) {
            many[i] = TestData.save("conm_type", "number", "T" + i, "status", "C").getPkValue();
        }
        list.getBillList().selectRows(many);
        list.returnSelection();
        assertEquals("最多选中50条数据", view.getMessages().get(0));
        assertEquals("XS,CG", view.getModel().getValue("conmtypenumber"));
    }

    private static FormView adjust(DynamicObject current) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_stockstatusadjust");
        parameter.setCustomParam("adjustfield", "BOM备货");
        parameter.setCustomParam("currentstatus", current.getPkValue());
        parameter.setCustomParam("field", "backupbom");
        // Plan 11 and project 22 match both adjust records saved in the test below; of those, only
        // the one on field backupbom is expected in the history.
        parameter.setCustomParam("planid", 11L);
        parameter.setCustomParam("projectid", 22L);
        return FormView.open(parameter);
    }

    @Test
    void stockStatusAdjustShowsHistoryAndLimitsTheTarget() {
        DynamicObject open = TestData.save("mds_stockstatus", "name", "未备货");
        DynamicObject made = TestData.save("mds_stockstatus", "name", "已备货");
        DynamicObject held = TestData.save("mds_stockstatus", "name", "冻结");
        // The rule lets status open move only to made and forbids manual changes from held; made
        // has no row of its own.
        DynamicObject rule = TestData.save("mds_stockstatusrule", "targetentity", "mds_stockupstatus", "targetstatus", "0");
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("stockstatus", open);
        row.set("allowadjust", true);
        row.set("adjustrange", new Object[] {made.getPkValue()});
        DynamicObject heldRow = rule.getDynamicObjectCollection("entryentity").addNew();
        heldRow.set("stockstatus", held);
        heldRow.set("allowadjust", false);
        // TestData.save stored the rule before these rows were added, so it is saved again to keep
        // them.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {rule});
        // Of the two records for plan 11 and project 22, the form opened on backupbom is expected
        // to show just this one, so the history has one row with reason 撤回.
        TestData.save("mds_adjustrecord", "field", "backupbom", "planid", 11L, "projectid", 22L, "beforeadjstus", made,
                "afteradjstus", open, "adjustreason", "撤回", "createtime", new Date(1000));
        TestData.save("mds_adjustrecord", "field", "backuphis", "planid", 11L, "projectid", 22L, "createtime", new Date(2000));

        FormView view = adjust(open);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("撤回", view.getModel().getValue("adjreason", 0));
        ((BasedataEdit) view.getControl("adjustto")).click();
        // The target F7 offers just made, the adjust range on open's row.
        ListView f7 = TestData.shownList(view);
        assertEquals(List.of(made.getPkValue()), TestData.ids(f7));
        f7.getBillList().selectRows(made.getPkValue());
        f7.returnSelection();
        view.getModel().setValue("adjustreason", "已下单");
        view.click("btnok");
        Map<?, ?> result = (Map<?, ?>) view.getReturnData();
        assertEquals(made.getPkValue(), ((DynamicObject) result.get("afteradjstus")).getPkValue());
        assertEquals(open.getPkValue(), ((DynamicObject) result.get("beforeadjstus")).getPkValue());
        // planid and projectid come back as the Long values adjust() passed in, beside the typed
        // reason.
        assertEquals(new ArrayList<>(List.of("已下单", 11L, 22L)),
                new ArrayList<>(List.of(result.get("adjustreason"), result.get("planid"), result.get("projectid"))));

        // Opening on held, whose rule row forbids adjusting, shows a message, locks the target and
        // hides OK.
        FormView frozen = adjust(held);
        assertEquals("当前备货状态不允许手工调整。", frozen.getMessages().get(0));
        assertFalse(frozen.isEnabled("adjustto"));
        assertFalse(frozen.isVisible("btnok"));
    }

    @Test
    void generalLogSummarisesAndLinksToItsResults() {
        DynamicObject hisLog = TestData.save("mds_hisusecalclog", "number", "HU-1");
        // The summary row is built from this header: plancount 3, usecountmin 2 and usecountmax 8
        // joined as "2到8", the number GL-1, and the counts 4 and 5.
        DynamicObject log = TestData.save("mds_generallog", "number", "GL-1", "hisusecalclog", hisLog, "plancount", 3,
                "usecountmin", 2, "usecountmax", 8, "specialnocount", 4, "stocknocount", 5);
        DynamicObject other = TestData.save("mds_generallog", "number", "GL-2");
        DynamicObject mine = TestData.save("mds_targetmaterial", "logid", log);
        TestData.save("mds_targetmaterial", "logid", other);
        DynamicObject detail = TestData.save("mds_hisusedetail", "logid", hisLog);

        FormView view = TestData.bill("mds_generallog", log.getPkValue());
        assertEquals(3, view.getModel().getValue("plancountentry", 0));
        assertEquals("2到8", view.getModel().getValue("hisusecount", 0));
        assertEquals("GL-1", view.getModel().getValue("forecastbyeq", 0));
        assertEquals(4, view.getModel().getValue("specialnocountentry", 0));
        assertEquals(5, view.getModel().getValue("stocknocountentry", 0));
        // Filling that summary row on load must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());

        ((EntryGrid) view.getControl("targetentryentity")).hyperLinkClick("targetmaterial", 0);
        // Each link opens a list filtered to this log: target materials by logid, so other's row
        // is left out, and usage details by the linked hisusecalclog.
        assertEquals(List.of(mine.getPkValue()), TestData.ids(TestData.shownList(view)));
        ((EntryGrid) view.getControl("hisentryentity")).hyperLinkClick("hisusedetailentry", 0);
        assertEquals(List.of(detail.getPkValue()), TestData.ids(TestData.shownList(view)));
    }

    @Test
    void stockUpStatusListOpensWithItsPlugin() {
        assertTrue(TestData.list("mds_stockupstatus").getPlugins().stream().anyMatch(StockUpStatusListPlugin.class::isInstance));
    }
}
