/*
 * Checks the arrangement-setting edit form: the radio groups enable their entry buttons, make
 * columns required and empty entries; opening the bill fills the inventory-type and
 * inventory-status entries; and the stock entry cascades from organisation to warehouse to
 * location. In that cascade, each pick enables the next cell and picking the organisation again
 * clears the cells below it. pick() clicks a base-data field, takes the list shown and, when given
 * a primary key, selects and returns that row.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.mmc.mds.formplugin.TestData;

class DpsArrangeSetEditPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * With a null primary key the list is left open without a choice, so the caller can inspect
     * the rows offered.
     */
    private static ListView pick(FormView view, String field, Object pk) {
        ((BasedataEdit) view.getControl(field)).click();
        ListView f7 = TestData.shownList(view);
        if (pk != null) {
            f7.getBillList().selectRows(pk);
            f7.returnSelection();
        }
        return f7;
    }

    @Test
    void radioGroupsDriveEntriesAndOpenFillsInventoryData() {
        TestData.save("bd_invtype", "number", "T1");
        TestData.save("bd_invtype", "number", "T0", "enable", "0");
        TestData.save("bd_invstatus", "number", "S1");
        TestData.save("bd_invstatus", "number", "S2");
        FormView view = TestData.bill("mds_dpsarrangeset", null);
        IDataModel model = view.getModel();
        // Opening the bill adds a row for each enabled inventory type, so the disabled T0 is left
        // out, and a row for each of the two statuses.
        assertEquals(1, model.getEntryRowCount("stocktypeentity"));
        assertEquals(2, model.getEntryRowCount("stockstatusentity"));
        // The add buttons stay disabled until their radio group selects an option that needs an
        // entry.
        assertFalse(view.isEnabled("deliveryadd"));
        assertFalse(view.isEnabled("stockadd"));

        // Delivery option "2" enables adding rows and makes billtype required.
        model.setValue("deliveryradiogroup", "2");
        assertTrue(view.isEnabled("deliveryadd"));
        view.invokeOperation("deliverynewentry");
        view.invokeOperation("deliverynewentry");
        assertTrue(((EntryGrid) view.getControl("deliveryentity")).isMustInput("billtype"));
        model.setValue("billtype", "3", 0);
        model.setValue("billtype", "1", 1);
        view.invokeOperation("deliverydeleteentry");
        // After a row is deleted, the transtype column stays visible and editable on the first
        // row.
        assertTrue(view.isVisible("transtype"));
        assertTrue(view.isEnabled("transtype", 0));
        model.setValue("deliveryradiogroup", "1");
        // Switching back to option "1" empties the delivery entry.
        assertEquals(0, model.getEntryRowCount("deliveryentity"));

        model.setValue("stockradiogroup", "5");
        assertTrue(((EntryGrid) view.getControl("stockentity")).isMustInput("stocknumber"));
        model.setValue("workorderradiogroup", "8");
        assertTrue(view.isEnabled("workorderadd"));
        assertTrue(((EntryGrid) view.getControl("workorderentity")).isMustInput("transactproductname"));
    }

    @Test
    void stockCellsAreClearedAndEnabledDownTheChain() {
        DynamicObject org = TestData.save("bos_org", "name", "华东");
        DynamicObject a1 = TestData.save("bd_location", "number", "A1");
        DynamicObject a2 = TestData.save("bd_location", "number", "A2", "enable", "0");
        DynamicObject b1 = TestData.save("bd_location", "number", "B1");
        DynamicObject house = TestData.save("bd_warehouse", "number", "W1");
        // Locations are added to the saved warehouse and it is saved again. A2 is disabled, which
        // the location list check relies on.
        house.getDynamicObjectCollection("entryentity").addNew().set("location", a1);
        house.getDynamicObjectCollection("entryentity").addNew().set("location", a2);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {house});
        DynamicObject set = TestData.save("mds_dpsarrangeset", "stockradiogroup", "5");
        FormView view = TestData.bill("mds_dpsarrangeset", set.getPkValue());
        IDataModel model = view.getModel();
        view.invokeOperation("stocknewentry");
        // A new stock row locks warehouse and location until the cells above them are chosen.
        assertFalse(view.isEnabled("stocknumber", 0));
        assertFalse(view.isEnabled("stockindex", 0));

        pick(view, "stockorg", org.getPkValue());
        assertTrue(view.isEnabled("stocknumber", 0));
        pick(view, "stocknumber", house.getPkValue());
        assertTrue(view.isEnabled("stockindex", 0));
        // Picking the warehouse enables location and fills it with the warehouse's first location,
        // A1.
        assertEquals(a1.getPkValue(), ((DynamicObject) model.getValue("stockindex", 0)).getPkValue());
        ListView f7 = pick(view, "stockindex", null);
        // The location list offers only the warehouse's own locations, including the disabled A2,
        // and never B1.
        assertEquals(List.of(a1.getPkValue(), a2.getPkValue()),
                f7.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertFalse(f7.getBillList().getData().stream().anyMatch(l -> l.getPkValue().equals(b1.getPkValue())));
        // Picking the organisation again, even the same one, clears warehouse and location.
        pick(view, "stockorg", org.getPkValue());
        assertNull(model.getValue("stocknumber", 0));
        assertNull(model.getValue("stockindex", 0));
    }
}
