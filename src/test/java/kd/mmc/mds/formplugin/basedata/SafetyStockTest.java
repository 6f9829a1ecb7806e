/*
 * Tests the mds_safetystock bill and list. saftytype decides which date fields show and are
 * required, the qty caption, and the unit's number scale. Choosing a material fills unit and
 * clears planscope. Save and import copy the material number and pick the org's default plan
 * scope. Closing the auxiliary property editor warns about set properties whose material row does
 * not affect planning, and the planscope lookup filters by org and material. The list spreads
 * monthly quantities into columns c0 to c11. setUp saves one org, a kg unit with precision 3 and
 * material M-1 on that unit.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.formplugin.TestData;

class SafetyStockTest {
    private DynamicObject org;
    private DynamicObject unit;
    private DynamicObject material;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "name", "工厂一");
        unit = TestData.save("bd_measureunits", "number", "kg", "name", "千克", "precision", 3, "precisionaccount", 1);
        material = TestData.save("bd_material", "number", "M-1", "baseunit", unit);
    }

    /** Adds an entry row with the given field, value pairs to a new object and saves it. */
    private static DynamicObject saveWithRows(DynamicObject obj, String entry, Object[]... rows) {
        // Appends one row to the named entry collection for each array, each array holding field,
        // value pairs, then saves obj. Rows are added after any already on obj, so calling it
        // again on the same object grows the entry.
        for (Object[] fv : rows) {
            DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < fv.length; i += 2) {
                row.set((String) fv[i], fv[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static Object scale(FormView view) {
        // Reads the ps value of the number format that the unit field sends to the client; the
        // tests compare it as the quantity scale.
        return view.getClientProxy().getNumFmtInfo("unit").get("ps");
    }

    private static String caption(FormView view) {
        return ((FieldEdit) view.getControl("qty")).getCaption().getLocaleValue();
    }

    @Test
    void typeAndMaterialSetDatesCaptionUnitAndScale() {
        // With no material, type B gives scale 2, shows effecttime and makes loseeffecttime
        // required.
        DynamicObject scope = TestData.save("mds_planscope", "org", org);
        FormView view = TestData.bill("mds_safetystock", null);
        view.getModel().setValue("saftytype", "B");
        view.getModel().setValue("effecttime", new Date());
        assertTrue(view.isVisible("effecttime"));
        assertTrue(((FieldEdit) view.getControl("loseeffecttime")).isMustInput());
        assertEquals(2, scale(view));

        // Type A hides effecttime, clears its value and drops its required flag, and qty takes the
        // plain quantity caption.
        view.getModel().setValue("saftytype", "A");
        assertFalse(view.isVisible("effecttime"));
        assertNull(view.getModel().getValue("effecttime"));
        assertFalse(((FieldEdit) view.getControl("effecttime")).isMustInput());
        assertEquals("数量", caption(view));

        // Type C shows loseeffecttime, switches qty to the days caption and sets scale 0 while no
        // material is chosen.
        view.getModel().setValue("saftytype", "C");
        assertTrue(view.isVisible("loseeffecttime"));
        assertEquals("安全库存天数（天）", caption(view));
        assertEquals(0, scale(view));

        // Picking a material fills unit from its base unit and clears the planscope set just
        // before. The scale stays 0 under type C and becomes the unit's precision, 3, once type B
        // is chosen.
        view.getModel().setValue("planscope", scope);
        view.getModel().setValue("material", material);
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("unit")).getPkValue());
        assertNull(view.getModel().getValue("planscope"));
        assertEquals(0, scale(view));
        view.getModel().setValue("saftytype", "B");
        assertEquals(3, scale(view));

        // The open toolbar item posts one message and nothing else.
        view.itemClick("open", null);
        assertEquals(List.of("展开BOM。"), view.getMessages());
    }

    @Test
    void saveAndImportTakeMaterialNumberAndDefaultScope() {
        // scope is the isdefault scope of org, so save fills planscope with it and copies the
        // material number M-1 into number.
        DynamicObject scope = TestData.save("mds_planscope", "org", org, "isdefault", true);
        FormView view = TestData.bill("mds_safetystock", null);
        view.getModel().setValue("createorg", org);
        view.getModel().setValue("saftytype", "A");
        view.getModel().setValue("material", material);
        view.getModel().setValue("qty", new BigDecimal("5"));
        view.invokeOperation("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "mds_safetystock");
        assertEquals("M-1", saved.getString("number"));
        assertEquals(scope.getPkValue(), saved.getDynamicObject("planscope").getPkValue());

        // Import fills number and planscope the same way. With type A, the effecttime and
        // loseeffecttime given in the import are not stored.
        FormView imported = TestData.bill("mds_safetystock", null);
        imported.importData(Map.of("createorg", org, "material", material, "saftytype", "A", "effecttime", new Date(),
                "loseeffecttime", new Date()));
        saved = BusinessDataServiceHelper.loadSingle(imported.getModel().getDataEntity().getPkValue(), "mds_safetystock");
        assertEquals("M-1", saved.getString("number"));
        assertEquals(scope.getPkValue(), saved.getDynamicObject("planscope").getPkValue());
        assertNull(saved.get("effecttime"));
        assertNull(saved.get("loseeffecttime"));
    }

    @Test
    void closingAuxiliaryPropertiesWarnsOfThoseThatDoNotAffectPlanning() {
        // Three auxiliary properties on flex fields f01 to f03; on the material only size (f02)
        // has isaffectplan true.
        DynamicObject color = TestData.save("bd_auxproperty", "name", "颜色", "flexfield", "f01");
        DynamicObject size = TestData.save("bd_auxproperty", "name", "尺寸", "flexfield", "f02");
        DynamicObject grade = TestData.save("bd_auxproperty", "name", "等级", "flexfield", "f03");
        saveWithRows(material, "auxptyentry", new Object[] {"auxpty", color, "isaffectplan", false},
                new Object[] {"auxpty", size, "isaffectplan", true}, new Object[] {"auxpty", grade, "isaffectplan", false});
        FormView view = TestData.bill("mds_safetystock", null);
        view.getModel().setValue("material", material);

        // A value that sets only f02 closes the editor without any message.
        view.getModel().setValue("auxpty", TestData.save("bd_flexauxprop", "value", "{\"f02\":7}"));
        view.closeFlexEditor("auxpty");
        assertTrue(view.getMessages().isEmpty());

        // With f01, f02 and f03 all present, the warning names color (f01) alone. grade (f03) also
        // does not affect planning, but its value is 0 and it is not listed.
        view.getModel().setValue("auxpty", TestData.save("bd_flexauxprop", "value", "{\"f01\":5,\"f02\":7,\"f03\":0}"));
        view.closeFlexEditor("auxpty");
        assertEquals(List.of("辅助属性：颜色在主数据中未打开“影响计划”开关，请检查。"), view.getMessages());
    }

    @Test
    void planScopeLookUpOffersScopesOfOrgAndMaterial() {
        // mine matches org and has M-1 as an entry row, a second scope in org has no material row,
        // and elsewhere holds M-1 under another org. With only createorg set the lookup is empty;
        // after the material is set it offers mine alone.
        DynamicObject other = TestData.save("bos_org", "name", "工厂二");
        DynamicObject mine = BusinessDataServiceHelper.newDynamicObject("mds_planscope");
        mine.set("org", org);
        saveWithRows(mine, "entryentity", new Object[] {"material", material});
        TestData.save("mds_planscope", "org", org);
        DynamicObject elsewhere = BusinessDataServiceHelper.newDynamicObject("mds_planscope");
        elsewhere.set("org", other);
        saveWithRows(elsewhere, "entryentity", new Object[] {"material", material});
        FormView view = TestData.bill("mds_safetystock", null);

        view.getModel().setValue("createorg", org);
        assertTrue(f7Rows(view).isEmpty());
        view.getModel().setValue("material", material);
        assertEquals(List.of(mine.getPkValue()), f7Rows(view));
    }

    private static List<Object> f7Rows(FormView view) {
        ((BasedataEdit) view.getControl("planscope")).click();
        return TestData.shownList(view).getBillList().getData().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    private static String month(int offset) {
        // Formats the current month moved by offset as yyyy-MM, the text stored in datenode. For
        // example, offset 1 gives next month and offset 12 the same month a year later.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("yyyy-MM").format(c.getTime());
    }

    /** Saves the stock with one more month row. */
    private static void qty(DynamicObject stock, int monthOffset, String qty) {
        // Each call adds a row and saves the stock again, so repeated calls on one object build up
        // its monthly rows.
        saveWithRows(stock, "entryentity", new Object[] {"datenode", month(monthOffset), "qtys", new BigDecimal(qty)});
    }

    @Test
    void listShowsTheNextTwelveMonthsAndDaysInWholeUnits() {
        // fixed gets months 0, 1, 11 and 12, and days gets month 0. In the list, column cN holds
        // offset N, so c0, c1 and c11 read 10, 20 and 5, and c2, with no row, reads zero.
        DynamicObject fixed = TestData.save("mds_safetystock", "number", "M-1", "saftytype", "A", "unit", unit);
        DynamicObject days = TestData.save("mds_safetystock", "number", "M-2", "saftytype", "C", "unit", unit);
        qty(fixed, 0, "10");
        qty(fixed, 1, "20");
        qty(fixed, 11, "5");
        qty(fixed, 12, "99");
        qty(days, 0, "7");
        ListView list = TestData.list("mds_safetystock");

        Map<Object, DynamicObject> rows = list.getBillList().getData().stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, r -> r));
        DynamicObject row = rows.get(fixed.getPkValue());
        assertEquals(List.of("10", "20", "5"), List.of(row.getBigDecimal("c0"), row.getBigDecimal("c1"), row.getBigDecimal("c11"))
                .stream().map(v -> v.stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("c2")));
        // The type-A row keeps the unit's precision 3, while the type-C days row reports precision
        // 0 with the same unit name.
        assertEquals(3, row.getDynamicObject("unit").getInt("precision"));
        row = rows.get(days.getPkValue());
        assertEquals(0, new BigDecimal("7").compareTo(row.getBigDecimal("c0")));
        assertEquals(0, row.getDynamicObject("unit").getInt("precision"));
        assertEquals("千克", row.getDynamicObject("unit").getString("name"));
    }

    @Test
    void browseOpensConditionsThenNumbersWithWhatTheyReturn() {
        DynamicObject a = TestData.save("mds_safetystock", "number", "M-1", "saftytype", "A");
        DynamicObject b = TestData.save("mds_safetystock", "number", "M-2", "saftytype", "A");
        ListView list = TestData.list("mds_safetystock");
        // Running brower with both rows selected opens mds_safety_conditon modally, with the
        // selected pks in order as the ids parameter.
        list.getBillList().selectRows(a.getPkValue(), b.getPkValue());
        list.invokeOperation("brower");

        FormView conditions = list.getLastShownForm();
        assertEquals("mds_safety_conditon", conditions.getFormId());
        assertEquals(ShowType.Modal, conditions.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(JSON.toJSONString(List.of(a.getPkValue(), b.getPkValue())),
                JSON.toJSONString(conditions.getFormShowParameter().getCustomParam("ids")));
        // The map is returned before the conditions form closes. On close the list opens
        // mds_safety_numbs and passes material through as a custom parameter.
        conditions.returnDataToParent(Map.of("material", "M-1"));
        conditions.close();

        FormView numbers = list.getLastShownForm();
        assertEquals("mds_safety_numbs", numbers.getFormId());
        assertEquals("M-1", numbers.getFormShowParameter().getCustomParam("material"));
    }
}
