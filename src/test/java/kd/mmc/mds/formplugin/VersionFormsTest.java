/*
 * Tests version-related forms mainly through their look-ups: the forecast calculation plan's
 * source fields, the version picker, BOMs on forecast rows, transform units, and the version
 * form's own rules. f7Rows clicks a base-data field and returns the keys its look-up lists. pick
 * clicks, selects one key and returns it, so the form's change handlers run as they would for a
 * user's choice. Both go through shownList, which reopens a look-up refused at the licence gate.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class VersionFormsTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static List<Object> f7Rows(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        ListView f7 = TestData.shownList(view);
        return f7.getBillList().getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void pick(FormView view, String field, Object pk) {
        ((BasedataEdit) view.getControl(field)).click();
        ListView f7 = TestData.shownList(view);
        f7.getBillList().selectRows(pk);
        f7.returnSelection();
    }

    @Test
    void forecastSchemeSourceFollowsItsType() {
        // Two forecast versions (vertype "0") and one plan version, all status "C"; the Forecast
        // and MDS relation records both target v2.
        DynamicObject v1 = TestData.save("mds_vrds", "vertype", "0", "status", "C");
        DynamicObject v2 = TestData.save("mds_vrds", "vertype", "0", "status", "C");
        TestData.save("mds_vrds", "vertype", "1", "status", "C");
        DynamicObject corl = TestData.save("mds_corl", "corltype", "Forecast", "tgtvrnnum", v2, "status", "C");
        TestData.save("mds_corl", "corltype", "MDS", "tgtvrnnum", v2, "status", "C");
        FormView view = TestData.bill("mds_forecastcalplan", null);

        // Source type "0" makes the source a version, mds_vrds, with the forecast caption set
        // accordingly.
        view.getModel().setValue("stype", "0");
        assertEquals("mds_vrds", view.getModel().getValue("sourcetype"));
        assertEquals("预测", ((BasedataEdit) view.getControl("forecast")).getCaption().getLocaleValue());
        pick(view, "predversion", v1.getPkValue());
        // With v1 as the prediction version, only v2 is offered as source: the chosen target and
        // the plan-type version are left out.
        assertEquals(List.of(v2.getPkValue()), f7Rows(view, "forecast"));
        pick(view, "forecast", v2.getPkValue());
        pick(view, "predversion", v2.getPkValue());
        // Making v2 the prediction version while it is the source clears the source.
        assertNull(view.getModel().getValue("forecast"));

        view.getModel().setValue("stype", "1");
        // Source type "1" switches to mds_corl and hides billstatuscheckbox; only the
        // Forecast-type relation is offered, and once picked, the prediction look-up offers only
        // its target v2.
        assertEquals("mds_corl", view.getModel().getValue("sourcetype"));
        assertFalse(view.isVisible("billstatuscheckbox"));
        assertEquals(List.of(corl.getPkValue()), f7Rows(view, "forecast"));
        pick(view, "forecast", corl.getPkValue());
        assertEquals(List.of(v2.getPkValue()), f7Rows(view, "predversion"));
    }

    @Test
    void versionPickerOffersVersionsOfItsTypeAndReturnsOne() {
        DynamicObject forecast = TestData.save("mds_vrds", "vertype", "0");
        DynamicObject plan = TestData.save("mds_vrds", "vertype", "1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_fcaddnewbyversion");
        // fcvrntype "MDS" makes the look-up offer only vertype "1" versions, yet a forecast
        // version set directly is accepted and OK returns it under the key "version".
        parameter.setCustomParam("fcvrntype", "MDS");
        FormView view = FormView.open(parameter);
        assertEquals(List.of(plan.getPkValue()), f7Rows(view, "vrds"));
        view.getModel().setValue("vrds", forecast.getPkValue());
        view.click("btnok");
        assertEquals(forecast.getPkValue(), ((DynamicObject) ((Map<?, ?>) view.getReturnData()).get("version")).getPkValue());
    }

    @Test
    void forecastDataBomsAreThoseOfTheRowMaterial() {
        DynamicObject motor = TestData.save("bd_material", "name", "电机");
        DynamicObject pump = TestData.save("bd_material", "name", "泵");
        // Of the three BOMs only the motor's with status "C" is offered on a motor row.
        DynamicObject motorBom = TestData.save("bd_bom", "material", motor, "status", "C");
        TestData.save("bd_bom", "material", motor, "status", "A");
        TestData.save("bd_bom", "material", pump, "status", "C");
        FormView view = TestData.bill("mds_data", null);
        view.getModel().createNewEntryRow("detailentity");
        view.getModel().setValue("materialid", motor.getPkValue(), 0);
        assertEquals(List.of(motorBom.getPkValue()), f7Rows(view, "bom"));
    }

    @Test
    void transformUnitsAreTheMaterialsUnits() {
        DynamicObject piece = TestData.save("bd_measureunits", "name", "个");
        DynamicObject box = TestData.save("bd_measureunits", "name", "箱");
        TestData.save("bd_measureunits", "name", "吨");
        DynamicObject motor = TestData.save("bd_material", "name", "电机", "baseunit", piece);
        DynamicObject bare = TestData.save("bd_material", "name", "螺丝");
        TestData.save("bd_multimeasureunit", "materialid", motor, "measureunitid", box);
        FormView view = TestData.bill("mds_transform", null);
        view.getModel().setValue("materielbefore", motor.getPkValue());
        view.getModel().setValue("materielafter", bare.getPkValue());
        // unitbefore lists the base unit, then the extra unit; a material with neither gives an
        // empty look-up.
        assertEquals(List.of(piece.getPkValue(), box.getPkValue()), f7Rows(view, "unitbefore"));
        assertEquals(List.of(), f7Rows(view, "unitafter"));
    }

    @Test
    void versionFormRules() {
        DynamicObject planGroup = TestData.save("mds_vrdsgroup", "number", "1", "name", "需求计划");
        TestData.save("bos_org", "id", 1L, "name", "总部");
        FormView view = TestData.bill("mds_vrds", null);
        // createorg defaults to organisation 1 from the request context, and vertype "1" fills the
        // group numbered "1".
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        view.getModel().setValue("vertype", "1");
        assertEquals(planGroup.getPkValue(), ((DynamicObject) view.getModel().getValue("group")).getPkValue());
        // Cycle type "3" offers three month options defaulting to Mbeg; cycle type "1" offers five
        // options defaulting to Mon.
        view.getModel().setValue("cytype", "3");
        assertEquals("Mbeg", view.getModel().getValue("dayofweek"));
        List<ComboItem> items = ((ComboEdit) view.getControl("dayofweek")).getComboItems();
        assertEquals(List.of("Mbeg", "Mmid", "Mend"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        view.getModel().setValue("cytype", "1");
        assertEquals("Mon", view.getModel().getValue("dayofweek"));
        assertEquals(5, ((ComboEdit) view.getControl("dayofweek")).getComboItems().size());
        // Submit leaves the model unchanged, and disable then turns bar_enable on.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertFalse(view.getModel().getDataChanged());
        view.invokeOperation("disable");
        assertTrue(view.isEnabled("bar_enable"));
    }
}
