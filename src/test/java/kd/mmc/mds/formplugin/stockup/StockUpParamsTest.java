/*
 * Checks the stock-up parameter forms: the general log suspend operation, the stock status rule
 * filter dialog, the material parameter factor lists and their dialogs, the general bill's derived
 * columns and long cycle picker, and the general set's group entries and links. setUp saves a
 * shared catalogue of two material groups and three materials with average delivery days. It adds
 * a long cycle per group and a group standard that places only the tyre. The numbers are chosen so
 * M1 (100 against 60) and M3 (90 against 50) exceed their group's long cycle and M2 (20 against
 * 60) does not, which matches the picker's M1, M3 list.
 */
package kd.mmc.mds.formplugin.stockup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.form.FormShowParameter;
import kd.mmc.mds.formplugin.TestData;

class StockUpParamsTest {
    private DynamicObject engines;
    private DynamicObject tyre;
    private DynamicObject seat;

    @BeforeEach
    void setUp() {
        TestData.reset();
        engines = TestData.save("bd_materialgroup", "name", "发动机");
        DynamicObject cabin = TestData.save("bd_materialgroup", "name", "客舱");
        tyre = TestData.save("bd_material", "number", "M1", "name", "轮胎", "group", engines);
        DynamicObject brake = TestData.save("bd_material", "number", "M2", "name", "刹车片", "group", engines);
        seat = TestData.save("bd_material", "number", "M3", "name", "座椅", "group", cabin);
        Object[][] backups = {{tyre, 100}, {brake, 20}, {seat, 90}};
        for (Object[] b : backups) {
            TestData.save("mds_materialbackup", "material", b[0], "avgdelivery", b[1], "status", "C");
        }
        TestData.save("mds_materialparam", "materialgroup", engines, "longcycle", 60, "status", "C");
        TestData.save("mds_materialparam", "materialgroup", cabin, "longcycle", 50, "status", "C");
        DynamicObject standard = TestData.save("bd_materialgroupstandard", "number", "JBFLBZ");
        TestData.save("bd_materialgroupdetail", "material", tyre, "group", engines, "standard", standard);
    }

    /**
     * Reads one entry column, giving a base data value as its number and anything else as a
     * string, so materials compare as "M1", "M3".
     */
    private static List<String> rows(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field) instanceof DynamicObject
                ? r.getDynamicObject(field).getString("number") : r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void suspendStopsGeneralLogsFromTheList() {
        // A log in calstatus B is suspended from the list, and the stored record must then read D.
        DynamicObject log = TestData.save("mds_generallog", "number", "GL-1", "calstatus", "B");
        ListView list = TestData.list("mds_generallog");
        list.getBillList().selectRows(log.getPkValue());
        list.invokeOperation("suspend");
        assertEquals("D", EntityStore.load("mds_generallog", log.getPkValue()).getString("calstatus"));
    }

    @Test
    void stockStatusRuleTakesItsRowFilterFromTheConditionDialog() {
        FormView view = TestData.bill("mds_stockstatusrule", null);
        view.getModel().createNewEntryRow("entryentity");
        view.click("filtercondition");
        FormView dialog = view.getLastShownForm();
        FilterGrid grid = dialog.getControl("filtergridap");
        // The condition dialog filters on the stock-up status entity, the rule's target.
        assertEquals("mds_stockupstatus", grid.getEntityNumber());
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billno", "=", new ArrayList<>(List.of("SO-1"))));
        grid.SetValue(condition);
        dialog.click("btnok");
        // The row keeps both a readable text, with billno shown by its caption 单据编号, and the
        // condition serialised as JSON.
        assertEquals("单据编号 = SO-1", view.getModel().getValue("filtercondition", 0));
        assertEquals(SerializationUtils.toJsonString(condition), view.getModel().getValue("filterconditionval", 0));
        view.invokeOperation("save");
        // Changing the JSON after the save and then closing must still close the view.
        view.getModel().setValue("filterconditionval", "{}", 0);
        view.close();
        assertTrue(view.isClosed());
    }

    @Test
    void materialParamShowsAndTakesBackTheFactorLists() {
        DynamicObject param = TestData.save("mds_materialparam", "status", "A",
                "quarterfactor", "[{\"quarterCode\":\"Q1\",\"quarterFactor\":1.2},{\"quarterCode\":\"Q2\",\"quarterFactor\":0}]",
                "stockfactor", "[{\"freqCount\":\"1\",\"shelfLifeItem\":2,\"noShelfLifeItem\":0},{\"freqCount\":\"2\"}]",
                "servicefactor", "[{\"freqCount\":\"3\",\"serviceFactor\":1,\"serviceLevel\":0}]",
                "acstockfactor", "[{\"probability\":\"=100%\",\"shelfLifeItem\":1,\"noShelfLifeItem\":0}]");
        FormView view = TestData.bill("mds_materialparam", param.getPkValue());
        // Each factor field stores a JSON array, and each show field is expected to display the
        // first element's key: Q1, freqCount 1, freqCount 3 and =100%.
        assertEquals(List.of("Q1", "1", "3", "=100%"), List.of(view.getModel().getValue("quarterfactorshow"),
                view.getModel().getValue("stockfactorshow"), view.getModel().getValue("servicefactorshow"), view.getModel().getValue("acstockfactorshow")));
        view.click("quarterfactorbutton");
        FormView dialog = view.getLastShownForm();
        assertEquals("mds_quarterfactor", dialog.getFormId());
        // The bill status A is passed to the dialog as its status parameter.
        assertEquals("A", dialog.getFormShowParameter().getCustomParam("status"));
        // Returning a JSON array and closing replaces the shown quarter code with the new first
        // element, Q3.
        dialog.returnDataToParent("[{\"quarterCode\":\"Q3\",\"quarterFactor\":2}]");
        dialog.close();
        assertEquals("Q3", view.getModel().getValue("quarterfactorshow"));

        view.click("acstockfactorbutton");
        dialog = view.getLastShownForm();
        // Editing row 0 in the acstock dialog and pressing OK writes 3 into the bill's JSON as the
        // first element's noShelfLifeItem.
        dialog.getModel().setValue("noshelflifeitem", new BigDecimal("3"), 0);
        dialog.click("btnok");
        assertEquals(new BigDecimal("3"), JSON.parseArray((String) view.getModel().getValue("acstockfactor")).getJSONObject(0).getBigDecimal("noShelfLifeItem"));
    }

    private static FormView acStockFactor(String values, String status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_acstockfactor");
        parameter.setCustomParam("values", values);
        parameter.setCustomParam("status", status);
        return FormView.open(parameter);
    }

    @Test
    void acStockFactorKeepsEditsThroughASearch() {
        FormView view = acStockFactor(null, "A");
        // With no values passed in, the dialog starts with eleven default probability rows.
        assertEquals(11, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 is edited, and after the search >=9 the one row left, at index 0, is >=90% and
        // still holds 1.5, so the filter keeps unsaved edits.
        view.getModel().setValue("shelflifeitem", new BigDecimal("1.5"), 1);
        ((Search) view.getControl("searchap")).enter(">=9");
        assertEquals(List.of(">=90%"), rows(view, "probability"));
        assertEquals(new BigDecimal("1.5"), view.getModel().getValue("shelflifeitem", 0));
        // OK returns all eleven rows as JSON, not just the filtered one.
        view.click("btnok");
        List<?> factors = JSON.parseArray((String) view.getReturnData());
        assertEquals(11, factors.size());

        // Reopened with those values under status C, the dialog hides OK and locks the rows,
        // checked here on the last row, index 10.
        FormView audited = acStockFactor((String) view.getReturnData(), "C");
        assertFalse(audited.isVisible("btnok"));
        assertFalse(audited.isEnabled("shelflifeitem", 10));
    }

    @Test
    void generalRowsTakeDeliveryLongCycleAndClassFromTheMaterial() {
        FormView view = TestData.bill("mds_general", null);
        view.getModel().createNewEntryRow("entryentity");
        // Picking the tyre fills 100 from its material backup, 60 from the engines group's long
        // cycle, and engines as the class from the group detail under standard JBFLBZ.
        view.getModel().setValue("material", tyre.getPkValue(), 0);
        assertEquals(List.of(new BigDecimal("100"), new BigDecimal("60"), engines.getPkValue()), List.of(view.getModel().getValue("avgdelivery", 0),
                view.getModel().getValue("longcycle", 0), ((DynamicObject) view.getModel().getValue("materialtype", 0)).getPkValue()));
        // Clearing the material resets both numbers to zero and the class to null.
        view.getModel().setValue("material", null, 0);
        assertEquals(List.of(BigDecimal.ZERO, BigDecimal.ZERO), List.of(view.getModel().getValue("avgdelivery", 0), view.getModel().getValue("longcycle", 0)));
        assertNull(view.getModel().getValue("materialtype", 0));

        view = TestData.bill("mds_general", null);
        // Imported rows get the same derivation: row 1, with the tyre, is marked long cycle and
        // classed engines, while row 0 only carries a delivery value.
        view.importData(Map.of("entryentity", List.of(Map.of("avgdelivery", 5), Map.of("material", tyre.getPkValue()))));
        assertEquals(Boolean.TRUE, view.getModel().getValue("islongcyclemater", 1));
        assertEquals(engines.getPkValue(), ((DynamicObject) view.getModel().getValue("materialtype", 1)).getPkValue());
    }

    @Test
    void longCycleMaterialsArePickedSearchedAndAppended() {
        FormView view = TestData.bill("mds_general", null);
        view.invokeOperation("longcyclemater");
        FormView picker = view.getLastShownForm();
        // Clicking both picker rows puts two items in the selected list, and seat is then taken
        // out of it.
        assertEquals(List.of("M1", "M3"), rows(picker, "material"));
        ((EntryGrid) picker.getControl("entryentity")).clickRows(0, 1);
        F7SelectedList chosen = picker.getControl("f7selectedlistap");
        assertEquals(2, chosen.getItems().size());
        chosen.remove(String.valueOf(seat.getPkValue()));

        // A second picker is opened and closed; the first one must still answer searches
        // afterwards.
        view.invokeOperation("longcyclemater");
        view.getLastShownForm().close();
        ((Search) picker.getControl("searchap")).enter("轮胎");
        // Searching 轮胎 narrows the picker to M1, and OK appends one row for it with the long cycle
        // flag, delivery 100 and class engines.
        assertEquals(List.of("M1"), rows(picker, "material"));
        picker.click("btnok");
        assertEquals(List.of("M1"), rows(view, "material"));
        assertEquals(List.of(Boolean.TRUE, new BigDecimal("100"), engines.getPkValue()), List.of(view.getModel().getValue("islongcyclemater", 0),
                view.getModel().getValue("avgdelivery", 0), ((DynamicObject) view.getModel().getValue("materialtype", 0)).getPkValue()));
    }

    @Test
    void generalSetKeepsEntryGroupsInStepWithTheHeader() {
        // Index 1 is expected to be cabin, the second group saved in setUp.
        DynamicObject cabin = EntityStore.loadAll("bd_materialgroup").get(1);
        FormView view = TestData.bill("mds_generalset", null);
        BasedataEdit plan = view.getControl("generalplan");
        // The general plan is required until specialcond is ticked.
        assertTrue(plan.isMustInput());
        view.getModel().setValue("specialcond", true);
        assertFalse(plan.isMustInput());
        view.invokeOperation("materialgroupadd");
        ListView f7 = TestData.shownList(view);
        // Adding two groups through the F7 makes two entry rows.
        f7.getBillList().selectRows(engines.getPkValue(), cabin.getPkValue());
        f7.returnSelection();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {1}, 1);
        // Deleting entry row 1 must also drop cabin from the header's materialgroup multi-value
        // field, leaving only engines.
        view.invokeOperation("deleteentry");
        assertEquals(List.of(engines.getPkValue()), view.getModel().getDataEntity().getDynamicObjectCollection("materialgroup").stream()
                .map(g -> g.getLong("fbasedataid.id")).collect(Collectors.toList()));
        view.invokeOperation("save");
        view.close();
        assertTrue(view.isClosed());
    }

    @Test
    void groupLinkOpensItsMaterialParameters() {
        // The set is saved with engines in materialgroup, which fills the entry row whose link is
        // clicked below.
        DynamicObject set = TestData.save("mds_generalset", "materialgroup", new Object[] {engines.getPkValue()});
        FormView view = TestData.bill("mds_generalset", set.getPkValue());
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("materialgroupno", 0);
        // The link opens the material parameter list in a new main tab, showing only the parameter
        // of that group.
        ListView list = TestData.shownList(view);
        assertEquals(ShowType.MainNewTabPage, list.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(List.of(engines.getPkValue()), list.getBillList().getData().stream().map(p -> p.getLong("materialgroup.id")).collect(Collectors.toList()));
    }
}
