/*
 * Checks the quota bill mds_quotadata, which splits a material's supply across organisations for a
 * date range. newQuota opens a new bill for the east factory and the motor material, sets the
 * effective and lose dates, and adds one entry row per given percentage. Tests then change fields,
 * run disable, save or submit, and read the view's messages and the stored bill. Submits within
 * one test accumulate in the store, so earlier submitted quotas take part in the overlap check of
 * later ones.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PurQuotaAllocatePluginTest {
    /**
     * Fixtures recreated after reset before each test: two organisations and one material.
     */
    private DynamicObject east;
    private DynamicObject south;
    private DynamicObject motor;

    @BeforeEach
    void setUp() {
        TestData.reset();
        east = TestData.save("bos_org", "name", "华东工厂");
        south = TestData.save("bos_org", "name", "华南工厂");
        motor = TestData.save("bd_material", "name", "电机");
    }

    /**
     * At most two mods may be passed, since orgs holds only east and south; dates are parsed as
     * yyyy-MM-dd.
     */
    private FormView newQuota(String from, String to, int... mods) throws ParseException {
        FormView view = TestData.bill("mds_quotadata", null);
        IDataModel model = view.getModel();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        model.setValue("org", east.getPkValue());
        model.setValue("material", motor.getPkValue());
        model.setValue("effectDate", day.parse(from));
        model.setValue("loseDate", day.parse(to));
        DynamicObject[] orgs = {east, south};
        for (int i = 0; i < mods.length; i++) {
            // The new entry row is row i, so allocateorg and quotamod are set on the row just
            // created.
            model.createNewEntryRow("entryentity");
            model.setValue("allocateorg", orgs[i].getPkValue(), i);
            model.setValue("quotamod", mods[i], i);
        }
        return view;
    }

    @Test
    void fieldRulesKeepOrgsApartAndFillMaterialName() throws ParseException {
        FormView view = newQuota("2027-01-01", "2027-12-31", 60, 40);
        IDataModel model = view.getModel();
        // Choosing the material fills materialname; putting east into row 1 while row 0 already
        // holds it is refused by clearing the field; switching quotatype to material group blanks
        // the name.
        assertEquals("电机", model.getValue("materialname"));
        model.setValue("allocateorg", east.getPkValue(), 1);
        assertNull(model.getValue("allocateorg", 1));
        model.setValue("quotatype", "bd_materialgroup");
        assertEquals("", model.getValue("materialname"));
        // A new bill starts with bar_enable off; after the disable operation bar_enable is on and
        // bar_disable off.
        assertFalse(view.isEnabled("bar_enable"));
        view.invokeOperation("disable");
        assertTrue(view.isEnabled("bar_enable"));
        assertFalse(view.isEnabled("bar_disable"));
    }

    @Test
    void saveRefusesAnOrgTwice() throws ParseException {
        FormView view = newQuota("2027-01-01", "2027-12-31", 60, 40);
        DynamicObject quota = view.getModel().getDataEntity();
        // Setting the duplicate directly on the entity bypasses the field rule that clears it in
        // the form, so the save validation must catch it, and nothing is stored.
        quota.getDynamicObjectCollection("entryentity").get(1).set("allocateorg", east);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().get(0).startsWith("分录中供应组织\"华东工厂\"设置重复。"));
        assertFalse(EntityStore.exists("mds_quotadata", quota.getPkValue()));
    }

    @Test
    void submitNeedsAHundredAndNoOverlap() throws ParseException {
        // 60 + 30 = 90, not 100, so submit fails; raising row 1 to 40 makes 100, and the stored
        // status becomes "B".
        FormView view = newQuota("2027-01-01", "2027-12-31", 60, 30);
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("该物料定额的分配比例之和不为100，请检查。", view.getMessages().get(0));

        view.getModel().setValue("quotamod", 40, 1);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals("B", EntityStore.load("mds_quotadata", view.getModel().getDataEntity().getPkValue()).getString("status"));

        // 2027-06-01 to 2028-05-31 overlaps the submitted 2027 quota for the same org and
        // material, so it is refused with a message naming the new range; 2028 starts after
        // 2027-12-31 and passes.
        FormView overlapping = newQuota("2027-06-01", "2028-05-31", 100);
        assertFalse(overlapping.invokeOperation("submit").isSuccess());
        assertEquals("物料\"电机\"在生效日期2027-06-01和失效日期2028-05-31之间，已经定义了配额。\n", overlapping.getMessages().get(0));
        FormView later = newQuota("2028-01-01", "2028-12-31", 100);
        assertTrue(later.invokeOperation("submit").isSuccess());
    }

    @Test
    void submitWeighsOnlyTheOrgsQuotasAndTakesAnEmptyDateAsOpen() throws ParseException {
        assertTrue(newQuota("2027-01-01", "2027-12-31", 60, 40).invokeOperation("submit").isSuccess());
        // A south quota over an overlapping range still passes, so only quotas of the same org are
        // compared.
        FormView otherOrg = newQuota("2027-06-01", "2028-05-31", 100);
        otherOrg.getModel().setValue("org", south.getPkValue());
        assertTrue(otherOrg.invokeOperation("submit").isSuccess());

        // An empty lose date is taken as open-ended, so the 2029 quota with no end blocks 2031. An
        // empty effect date is taken as open at the start, so a quota ending 2027-03-01 overlaps
        // 2027, and its message leaves the start blank.
        FormView open = newQuota("2029-01-01", "2029-12-31", 100);
        open.getModel().setValue("loseDate", null);
        assertTrue(open.invokeOperation("submit").isSuccess());
        FormView later = newQuota("2031-01-01", "2031-12-31", 100);
        assertFalse(later.invokeOperation("submit").isSuccess());
        FormView noStart = newQuota("2026-01-01", "2027-03-01", 100);
        noStart.getModel().setValue("effectDate", null);
        assertFalse(noStart.invokeOperation("submit").isSuccess());
        assertEquals(List.of("物料\"电机\"在生效日期2031-01-01和失效日期2031-12-31之间，已经定义了配额。\n",
                "物料\"电机\"在生效日期和失效日期2027-03-01之间，已经定义了配额。\n"), List.of(later.getMessages().get(0), noStart.getMessages().get(0)));
    }

    @Test
    void listKeepsItsShowMode() {
        // A showMode custom parameter passed to the list is kept in the list's page cache.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_quotadata");
        parameter.setCustomParam("showMode", "quota");
        FormView list = TestData.list(parameter);
        assertEquals("quota", list.getPageCache().get("showMode"));
    }
}
