/*
 * Tests the resource register form mds_resourceregister, which ties a target business entity to
 * data-source resources. setUp stores three entity records, two field-transfer configs (material
 * to plan scope, material to stock-up status) and resources R1 to R3, whose filters select
 * material M-1 or M-2. The tests check four things: the form lists the target entity's fields with
 * their data types, and describes each chosen resource's filter. It also keeps the target fixed
 * once resources exist, and narrows its two look-ups.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ResourceRegisterPluginTest {
    /**
     * Fixtures shared by the tests, recreated after reset before each one.
     */
    private DynamicObject planscope;
    private DynamicObject stockup;
    private DynamicObject r1;
    private DynamicObject transfer;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Entity records whose id and number are both the entity's form number.
        planscope = TestData.save("bos_entityobject", "id", "mds_planscope", "number", "mds_planscope");
        stockup = TestData.save("bos_entityobject", "id", "mds_stockupstatus", "number", "mds_stockupstatus");
        DynamicObject material = TestData.save("bos_entityobject", "id", "bd_material", "number", "bd_material");
        // Both transfers start at bd_material; R1 and R2 use the one to plan scope, R3 the one to
        // stock-up status.
        transfer = TestData.save("mrp_billfieldtransfer", "srcbill", material, "destbill", planscope);
        DynamicObject toStockup = TestData.save("mrp_billfieldtransfer", "srcbill", material, "destbill", stockup);
        r1 = resource("R1", transfer, "M-1");
        resource("R2", transfer, "M-2");
        resource("R3", toStockup, "M-1");
    }

    /**
     * Builds a one-row filter number = materialNumber and stores it as JSON in filter_tag, which
     * the form later shows as "number = M-1".
     */
    private static DynamicObject resource(String number, DynamicObject transfer, String materialNumber) {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("number", "=", List.of(materialNumber)));
        return TestData.save("mrp_resource_dataconf_rgt", "number", number, "billfieldtransfer", transfer,
                "filter_tag", JSON.toJSONString(condition));
    }

    private static Map<String, DynamicObject> fieldInfo(FormView view) {
        // Keys field rows by signid, where entry fields read like entryentity.material; toMap
        // throws on a repeated signid, so a duplicated field row fails the test.
        return view.getModel().getEntryEntity("fieldinfoentity").stream()
                .collect(Collectors.toMap(r -> r.getString("signid"), r -> r));
    }

    private static List<String> f7Numbers(FormView view, String field) {
        ((BasedataEdit) view.getControl(field)).click();
        // Goes through shownList, so a look-up refused at the licence gate is reopened before its
        // number column is read.
        return TestData.shownList(view).getBillList().getData().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
    }

    @Test
    void openAndSaveListTheTargetFieldsAndTheResourceFilters() {
        // The register is saved through the service before the form opens, so opening it must fill
        // fieldinfoentity and the resource row's filter description and transfer.
        DynamicObject register = BusinessDataServiceHelper.newDynamicObject("mds_resourceregister");
        register.set("businessentity", planscope);
        register.getDynamicObjectCollection("resourceentity").addNew().set("resource", r1);
        SaveServiceHelper.save(new DynamicObject[] {register});
        FormView view = TestData.bill("mds_resourceregister", register.getPkValue());

        Map<String, DynamicObject> fields = fieldInfo(view);
        // Header fields and the entry field material are listed with their types, and enable also
        // carries its default "1".
        assertEquals("basedata", fields.get("org").getString("datatype"));
        assertEquals("boolean", fields.get("isdefault").getString("datatype"));
        assertEquals("combo", fields.get("enable").getString("datatype"));
        assertEquals("1", fields.get("enable").getString("defaultvalue"));
        assertEquals("basedata", fields.get("entryentity.material").getString("datatype"));
        assertEquals("number = M-1", view.getModel().getValue("filterdesc", 0));
        assertEquals(transfer.getPkValue(), ((DynamicObject) view.getModel().getValue("billfieldtransfer", 0)).getPkValue());

        // Clearing the field rows and saving must rebuild the same signids and leave the model
        // unchanged.
        view.getModel().deleteEntryData("fieldinfoentity");
        view.invokeOperation("save");
        assertEquals(fields.keySet(), fieldInfo(view).keySet());
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void targetEntityAndResourceRules() {
        FormView view = TestData.bill("mds_resourceregister", null);
        // Without a target entity, newentry only posts a message and adds no row.
        view.invokeOperation("newentry");
        assertEquals(List.of("请填写目标实体。"), view.getMessages());
        assertEquals(0, view.getModel().getEntryRowCount("resourceentity"));

        view.getModel().setValue("businessentity", planscope.getPkValue());
        assertTrue(fieldInfo(view).containsKey("entryentity.material"));
        view.invokeOperation("newentry");
        view.getModel().setValue("resource", r1.getPkValue(), 0);
        assertEquals("number = M-1", view.getModel().getValue("filterdesc", 0));

        // Once a resource row exists, switching the target is refused with a message, the old
        // value restored and the old field list kept.
        view.getModel().setValue("businessentity", stockup.getPkValue());
        assertTrue(view.getMessages().contains("数据源配置页签不为空，不允许修改目标实体。"));
        assertEquals(planscope.getPkValue(), ((DynamicObject) view.getModel().getValue("businessentity")).getPkValue());
        assertTrue(fieldInfo(view).containsKey("entryentity.material"));

        // Clearing the resource blanks its filter description.
        view.getModel().setValue("resource", null, 0);
        assertEquals("", view.getModel().getValue("filterdesc", 0));
    }

    @Test
    void lookUpsOfferUnusedResourcesOfTheTargetAndStockUpStatusForTypeOne() {
        FormView view = TestData.bill("mds_resourceregister", null);
        view.getModel().setValue("businessentity", planscope.getPkValue());
        view.invokeOperation("newentry");
        view.getModel().setValue("resource", r1.getPkValue(), 0);
        view.invokeOperation("newentry");
        // R1 is used in row 0 and R3 belongs to stock-up status, so only R2 is offered for the
        // second row.
        assertEquals(List.of("R2"), f7Numbers(view, "resource"));

        // Type "1" narrows the target look-up to stock-up status; type "0" offers all three entity
        // records in the order they were saved.
        view.getModel().setValue("type", "1");
        assertEquals(List.of("mds_stockupstatus"), f7Numbers(view, "businessentity"));
        view.getModel().setValue("type", "0");
        assertEquals(List.of("mds_planscope", "mds_stockupstatus", "bd_material"), f7Numbers(view, "businessentity"));
    }
}
