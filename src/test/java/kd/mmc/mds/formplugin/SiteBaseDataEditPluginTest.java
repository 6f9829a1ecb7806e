/*
 * Tests the site base-data form mds_sitebasedata and the site scheme form. It covers default rows
 * on a new site, tabs and must-input flags driven by supply type and stock setup, the warehouse
 * address shown on saved rows, and toolbar state by enable. Records are stored first, then the
 * form is opened new or by key and its model and controls are read.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;

class SiteBaseDataEditPluginTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * A null enable saves just the one field and leaves enable unset.
     */
    private static DynamicObject save(String entity, String field, Object value, String enable) {
        return enable == null ? TestData.save(entity, field, value) : TestData.save(entity, field, value, "enable", enable);
    }

    private static FormView open(Object pk) {
        return TestData.bill("mds_sitebasedata", pk);
    }

    @Test
    void newSiteGetsSupplyTypesAndEnabledInventoryData() {
        // T2 is saved before T1 yet row 0 holds T1, so enabled inventory types come sorted by
        // number; disabled T0 is left out.
        DynamicObject t2 = save("bd_invtype", "number", "T2", "1");
        DynamicObject t1 = save("bd_invtype", "number", "T1", "1");
        save("bd_invtype", "number", "T0", "0");
        DynamicObject s1 = save("bd_invstatus", "number", "S1", "1");
        FormView view = open(null);
        IDataModel model = view.getModel();
        // Three supply-type rows are created, the third of type "C".
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals("C", model.getValue("supplytype", 2));
        assertEquals(t1.getPkValue(), ((DynamicObject) model.getValue("stocktype", 0)).getPkValue());
        assertEquals(t2.getPkValue(), ((DynamicObject) model.getValue("stocktype", 1)).getPkValue());
        assertEquals(2, model.getEntryRowCount("stockstypeentity"));
        assertEquals(s1.getPkValue(), ((DynamicObject) model.getValue("stocktype1", 0)).getPkValue());
        // The defaults leave the model unchanged, and addsetup stays off under the default stock
        // setup.
        assertFalse(view.isEnabled("addsetup"));
        assertFalse(model.getDataChanged());
    }

    @Test
    void supplyTypesAndStockSetupDriveTabsAndMustInputs() {
        FormView view = open(null);
        IDataModel model = view.getModel();
        // Selecting supply row 1 expands flexwip and makes transactproduct required; deselecting
        // it collapses flexwip again.
        model.setValue("isselected", true, 1);
        assertFalse(((Container) view.getControl("flexwip")).isCollapse());
        assertTrue(((BasedataEdit) view.getControl("transactproduct")).isMustInput());
        model.setValue("isselected", false, 1);
        assertTrue(((Container) view.getControl("flexwip")).isCollapse());

        // Stock setup "2" enables addsetup, "3" makes stocknumber required in the entry, and "1"
        // empties the entry and drops the stockorg requirement.
        model.setValue("stocksetup", "2");
        assertTrue(view.isEnabled("addsetup"));
        model.createNewEntryRow("stocksetupentry");
        model.setValue("stocksetup", "3");
        assertTrue(((EntryGrid) view.getControl("stocksetupentry")).isMustInput("stocknumber"));
        model.setValue("stocksetup", "1");
        assertEquals(0, model.getEntryRowCount("stocksetupentry"));
        assertFalse(((EntryGrid) view.getControl("stocksetupentry")).isMustInput("stockorg"));
    }

    @Test
    void savedSiteShowsWarehouseAddressAndToolbarByEnable() {
        // One warehouse has an address whose fullname becomes warehousetext; the other has none
        // and shows an empty string.
        DynamicObject city = save("bd_admindivision", "fullname", "广东省深圳市", null);
        DynamicObject store = save("bd_warehouse", "address", city, null);
        DynamicObject bare = save("bd_warehouse", "number", "W2", null);
        // Saved with enable "0", so the opened site offers enable and not disable.
        DynamicObject site = TestData.save("mds_sitebasedata", "stocksetup", "2", "enable", "0");
        site.getDynamicObjectCollection("stocksetupentry").addNew().set("stocknumber", store);
        site.getDynamicObjectCollection("stocksetupentry").addNew().set("stocknumber", bare);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {site});
        FormView view = open(site.getPkValue());
        assertEquals("广东省深圳市", view.getModel().getValue("warehousetext", 0));
        assertEquals("", view.getModel().getValue("warehousetext", 1));
        assertTrue(view.isEnabled("bar_enable"));
        assertFalse(view.isEnabled("bar_disable"));
    }

    @Test
    void siteSchemeToolbarFollowsEnable() {
        // A new scheme starts with bar_enable off; the disable operation turns it on and
        // bar_disable off.
        FormView view = TestData.bill("mds_siteschemedef", null);
        assertFalse(view.isEnabled("bar_enable"));
        view.invokeOperation("disable");
        assertTrue(view.isEnabled("bar_enable"));
        assertFalse(view.isEnabled("bar_disable"));
    }
}
