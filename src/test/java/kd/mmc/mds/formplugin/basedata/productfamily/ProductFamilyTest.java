/*
 * Exercises the product family list, edit dialog, import and creation task end to end against test
 * data. Each test starts from TestData.reset() and one saved offering. It builds materials with
 * plan records through material() and stores families through family(). Dialogs open through
 * dialog(), and base data fields are filled through pick(), which acts as a user choosing a row in
 * the lookup list. Saved results are read back through families(), which loads every stored family
 * record, so the assertions check what was actually persisted.
 */
package kd.mmc.mds.formplugin.basedata.productfamily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.impt.ImportStartPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.productfamily.ProductFamilyCommons;
import kd.mmc.mds.formplugin.TestData;

class ProductFamilyTest {
    private static final String PF = "mds_productfamily";
    /**
     * Offering "O1" shared by every material that material() creates; the task tests filter on it.
     */
    private DynamicObject offering;

    @BeforeEach
    void setUp() {
        // Clears all stored test data so that counts such as families().size() start from zero in
        // each test.
        TestData.reset();
        offering = TestData.save("mds_offering", "name", "O1");
    }

    @AfterEach
    void tearDown() {
        // Revocations made by a test, like the one in listOpensTheEditDialogAndRefreshesOnClose,
        // would otherwise carry into later tests.
        PermissionServiceHelper.clearRevoked();
    }

    /** A material with its plan record: product line (family, supply mode) and planner. */
    private DynamicObject material(String number, String family, String supmodel) {
        DynamicObject m = TestData.save("bd_material", "number", number, "name", number + "名", "offeringcode", offering);
        // The supmodel argument is stored as the line's demandmodel, and the list shows it again
        // in its supmodel column.
        DynamicObject line = TestData.save("mds_productline", "productfamily", family, "demandmodel", supmodel);
        // The planner's number is "U" plus the material number, which is why the planners asserted
        // for A and B are UA and UB.
        DynamicObject user = TestData.save("bos_user", "number", "U" + number);
        // The plan record links material, planner and product line; a material saved without one,
        // such as "N" in the OK checks, fails the plan check.
        TestData.save("mds_materialplan", "material", m, "operator", user, "manufacture", line);
        return m;
    }

    private static DynamicObject family(DynamicObject item, String bomtype, DynamicObject pbom, String name) {
        // Fills the derived productfamily and materialplan fields through the same
        // ProductFamilyCommons helpers used later in the assertions, so the rows match ones the
        // dialog would save.
        return TestData.save(PF, "materielitem", item, "bomtype", bomtype, "materielpbom", pbom, "pbomnameedit", name,
                "productfamily", ProductFamilyCommons.getProductfamily(item), "materialplan", ProductFamilyCommons.getMaterialPlan(item));
    }

    private static FormView dialog(Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_productfamily_edit");
        // A null pk opens the dialog for a new record; a pk opens that record for editing.
        if (pk != null) {
            parameter.setCustomParam("pkValue", pk);
        }
        return FormView.open(parameter);
    }

    private static void pick(FormView view, String field, Object pk) {
        ((BasedataEdit) view.getControl(field)).click();
        // Clicking the base data field shows a lookup list; selecting the row and returning the
        // selection fills the field as a user would.
        ListView f7 = TestData.shownList(view);
        f7.getBillList().selectRows(pk);
        f7.returnSelection();
    }

    private static List<String> column(ListView list, String field) {
        // Reads one field from each loaded list row in display order, so the assertions also check
        // row order.
        return list.getBillList().getData().stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static List<DynamicObject> families() {
        return EntityStore.loadAll(PF);
    }

    @Test
    void listShowsPlanColumnsFiltersAndExports() {
        DynamicObject a = material("A", "F1", "MTO");
        DynamicObject b = material("B", "F2", "MTS");
        family(a, "PBOM", a, "计划A");
        // B's family points at A as its plan BOM and has no name of its own; the export below
        // shows A's name "计划A" for it.
        family(b, "MBOM", a, null);
        ListView list = TestData.list(PF);
        // Rows come back in insertion order: A then B.
        assertEquals(List.of("F1", "F2"), column(list, "productfamily"));
        assertEquals(List.of("MTO", "MTS"), column(list, "supmodel"));
        assertEquals(List.of("UA", "UB"), column(list, "planusercode"));

        // Only B's line has demand model MTS, so one row remains, and the export below contains
        // only that row.
        list.filter("supmodel", "MTS");
        assertEquals(List.of("F2"), column(list, "productfamily"));
        DynamicObject[] exported = list.getBillList().export();
        assertEquals(1, exported.length);
        assertEquals("UB", exported[0].getDynamicObject("planuser").getString("number"));
        // The offering and item name columns come from the material: offering "O1" and name "B" +
        // "名".
        assertEquals("O1", exported[0].getString("offeringshow"));
        assertEquals("计划A", exported[0].getString("pbomnameshow"));
        assertEquals("B名", exported[0].getString("itemnameshow"));

        // 产品族取自缓存：产品线改名后，按产品族过滤时才重新加载
        DynamicObject line = ProductFamilyCommons.getMaterialPlan(b).getDynamicObject("manufacture");
        line.set("productfamily", "F9");
        SaveServiceHelper.save(new DynamicObject[] {line});
        list.refresh();
        // Refresh alone keeps the cached F2; only the product family filter reloads it and shows
        // F9.
        assertEquals(List.of("F2"), column(list, "productfamily"));
        list.filter("productfamily", "F2");
        assertEquals(List.of("F9"), column(list, "productfamily"));
    }

    @Test
    void listOpensTheEditDialogAndRefreshesOnClose() {
        DynamicObject a = material("A", "F1", "MTO");
        DynamicObject b = material("B", "F2", "MTS");
        // Only A has a family at first, so the list starts with one row and B is free to be added
        // through the dialog.
        DynamicObject fa = family(a, "", null, null);
        ListView list = TestData.list(PF);
        assertEquals(1, list.getBillList().getData().size());
        // The new operation opens the edit dialog with no pk and the "新增" caption.
        list.invokeOperation("newdata");
        FormView dialog = list.getLastShownForm();
        assertEquals("新增", dialog.getFormShowParameter().getCaption());
        pick(dialog, "materielitem", b.getPkValue());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Closing the dialog with OK refreshes the list, which now also holds the row saved for B.
        assertEquals(2, list.getBillList().getData().size());

        list.getBillList().selectRows(fa.getPkValue());
        list.invokeOperation("edit");
        dialog = list.getLastShownForm();
        assertEquals("修改", dialog.getFormShowParameter().getCaption());
        assertEquals(fa.getPkValue(), dialog.getFormShowParameter().getCustomParam("pkValue"));
        // Double-clicking a row opens the same edit dialog as the edit operation, with the row's
        // pk.
        list.getBillList().doubleClick(fa.getPkValue());
        assertEquals(fa.getPkValue(), list.getLastShownForm().getFormShowParameter().getCustomParam("pkValue"));
        // Three dialogs have been shown: new, edit and double-click.
        assertEquals(3, list.getShownForms().size());

        // families().get(1) is B's family from the dialog above; two selected rows make edit
        // refuse with the single row message.
        list.getBillList().selectRows(fa.getPkValue(), families().get(1).getPkValue());
        list.invokeOperation("edit");
        PermissionServiceHelper.revoke(RequestContext.get().getCurrUserId(), 1L, PF, "4715a0df000000ac");
        list.getBillList().doubleClick(fa.getPkValue());
        // The permission message comes from the double-click after the revoke call. Neither
        // refusal opens a dialog, so the count of shown forms stays at 3.
        assertEquals(List.of("只能选择一行进行操作。", "您没有“产品族定义”的“修改”操作的功能权限。"), list.getMessages());
        assertEquals(3, list.getShownForms().size());
    }

    @Test
    void editDialogCopiesTheRecordAndProposesThePlanBomName() {
        DynamicObject a = material("A", "F1", "MTO");
        DynamicObject b = material("B", "F2", "MTS");
        family(a, "PBOM", a, "计划A");
        // Saved directly with only a material and a remark, so the dialog has to load these values
        // from the stored record.
        DynamicObject fb = TestData.save(PF, "materielitem", b, "remark", "备注");
        FormView view = dialog(fb.getPkValue());
        assertEquals(b.getPkValue(), view.getModel().getDataEntity().getDynamicObject("materielitem").getPkValue());
        assertEquals("备注", view.getModel().getValue("remark"));
        // An existing record's material cannot be changed in the dialog.
        assertFalse(view.isEnabled("materielitem"));
        // Choosing A as plan BOM proposes the name stored on A's own family.
        pick(view, "materielpbom", a.getPkValue());
        assertEquals("计划A", view.getModel().getValue("pbomnameedit"));
    }

    @Test
    void okSavesANewFamilyAndAsksForTheMaterial() {
        DynamicObject a = material("A", "F1", "MTO");
        FormView view = dialog(null);
        // OK without a material stops with the empty code message and saves nothing.
        view.click("btnok");
        assertEquals(List.of("物料编码不能为空."), view.getMessages());
        assertTrue(families().isEmpty());

        pick(view, "materielitem", a.getPkValue());
        view.getModel().setValue("bomtype", "PBOM");
        pick(view, "materielpbom", a.getPkValue());
        view.click("btnok");
        DynamicObject saved = families().get(0);
        // A new family is its own master: masterid equals its pk. It is saved enabled ("1") with
        // status "C".
        assertEquals(saved.getPkValue(), saved.get("masterid"));
        assertEquals("1", saved.getString("enable"));
        assertEquals("C", saved.getString("status"));
        assertEquals("UA", saved.getDynamicObject("materialplan").getDynamicObject("operator").getString("number"));
        // No name was typed, so the plan BOM name defaults to the plan BOM material's name, "A" +
        // "名".
        assertEquals("A名", saved.getString("pbomnameedit"));
        // The return data tells the calling list to refresh.
        assertEquals(Map.of("operation", "refresh"), view.getReturnData());
    }

    @Test
    void okChecksLocksDuplicatesBomTypesPlansAndNames() {
        DynamicObject a = material("A", "F1", "MTO");
        DynamicObject b = material("B", "F2", "MTS");
        DynamicObject c = material("C", "F3", "MTS");
        DynamicObject bare = TestData.save("bd_material", "number", "N");
        DynamicObject fa = family(a, "PBOM", a, "计划A");
        DynamicObject fc = family(c, "PBOM", c, "计划C");
        // Each case is material, BOM type, plan BOM material or null, typed name, and the one
        // message OK must show. "计划C" is already taken by C's family, and "N" has no plan record
        // and no family.
        Object[][] cases = {
            {b, "MBOM", b, null, "当BOM类型为制造BOM时，物料编码与计划BOM物料编码不能相同。"},
            {b, "PBOM", a, null, "当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。"},
            {bare, "", null, null, "物料编码无物料计划信息，请先维护。"},
            {b, "MBOM", a, "计划C", "计划BOM名称不唯一。"},
            {b, "MBOM", bare, null, "物料编码'N'未维护计划BOM编码，请先维护。"},
            {a, "", null, null, "物料编码已存在。"},
        };
        for (Object[] k : cases) {
            // A fresh dialog for every case keeps field values and messages from one case out of
            // the next.
            FormView view = dialog(null);
            pick(view, "materielitem", ((DynamicObject) k[0]).getPkValue());
            view.getModel().setValue("bomtype", k[1]);
            if (k[2] != null) {
                pick(view, "materielpbom", ((DynamicObject) k[2]).getPkValue());
            }
            view.getModel().setValue("pbomnameedit", k[3]);
            view.click("btnok");
            assertEquals(List.of(k[4]), view.getMessages());
        }
        // While another holder owns this global lock, OK refuses with the "statistics running"
        // message; the finally block releases the lock so that the later saves are not blocked.
        DLock global = DLock.createReentrant("mds_productfamily-global", "统计");
        global.lock();
        try {
            FormView view = dialog(null);
            pick(view, "materielitem", b.getPkValue());
            view.click("btnok");
            assertEquals(List.of("统计程序正在运行，请稍后重试。"), view.getMessages());
        } finally {
            global.unlock();
        }
        // B's family now uses A as its plan BOM, so A's family can no longer drop its PBOM type.
        family(b, "MBOM", a, "计划A");
        FormView view = dialog(fa.getPkValue());
        view.getModel().setValue("bomtype", "");
        view.click("btnok");
        assertEquals(List.of("物料编码'A'作为计划BOM被引用。"), view.getMessages());
        view = dialog(fc.getPkValue());
        // C's family is PBOM, so its plan BOM must be C itself; picking A breaks that rule.
        pick(view, "materielpbom", a.getPkValue());
        view.click("btnok");
        assertEquals(List.of("当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。"), view.getMessages());
        // Only fa, fc and the family just saved for B exist, so none of the refused OK clicks
        // stored anything.
        assertEquals(3, families().size());
    }

    @Test
    void importTakesPlanAndPlannerFromTheMaterial() {
        DynamicObject a = material("A", "F1", "MTO");
        material("B", "F2", "MTS");
        ListView list = TestData.list(PF);
        // Each imported row names only the material by number; the plan record, planner and status
        // are derived from it.
        List<JSONObject> rows = Arrays.asList(JSONObject.parseObject("{\"materielitem\":{\"number\":\"A\"},\"remark\":\"r1\"}"),
                JSONObject.parseObject("{\"materielitem\":{\"number\":\"B\"}}"));
        // An empty log means both rows were accepted.
        assertTrue(upload(list, rows).getLogs().isEmpty());
        assertEquals(2, families().size());
        DynamicObject saved = families().get(0);
        assertEquals(a.getPkValue(), saved.getDynamicObject("materialplan").getDynamicObject("material").getPkValue());
        assertEquals("UA", saved.getDynamicObject("planuser").getString("number"));
        assertEquals("C", saved.getString("status"));

        // Importing A again updates its existing family instead of adding one: the count stays 2
        // and the remark becomes "r2".
        upload(list, List.of(JSONObject.parseObject("{\"materielitem\":{\"number\":\"A\"},\"remark\":\"r2\"}")));
        assertEquals(2, families().size());
        assertEquals("r2", families().get(0).getString("remark"));
    }

    /** The user imports a file's rows through the list's import. */
    private static ImportLogger upload(ListView list, List<JSONObject> rows) {
        list.invokeOperation("importdata");
        // Takes the first plugin of the import form shown by the list as the import start plugin
        // and feeds it the rows as file content.
        return ((ImportStartPlugin) list.getLastShownForm().getPlugins().get(0)).upload(rows);
    }

    private static void runTask(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        // The job names ProductFamilyTask as its task class; params carries the filter settings
        // read in the task tests.
        job.setTaskClassname(ProductFamilyTask.class.getName());
        job.setParams(params);
        JobClient.dispatch(job);
    }

    private static List<String> items() {
        // Material numbers of all families, sorted so the assertions do not depend on load order.
        return families().stream().map(f -> f.getDynamicObject("materielitem").getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void taskAddsAFamilyForEachNewEnabledMaterial() {
        family(material("A", "F1", "MTO"), "", null, null);
        material("B", "F2", "MTS");
        material("C", "F3", "MTS");
        // D is disabled ("enable" "0") and has no plan record, and the task leaves it out.
        TestData.save("bd_material", "number", "D", "enable", "0", "offeringcode", offering);
        runTask(new HashMap<>());
        // A already had a family, so the task adds one each for B and C and none for D.
        assertEquals(List.of("A", "B", "C"), items());
        DynamicObject c = families().stream().filter(f -> "C".equals(f.getDynamicObject("materielitem").getString("number"))).findFirst().get();
        assertEquals("F3", c.getString("productfamily"));
        assertEquals("C", c.getString("status"));
        // A family created by the task is its own master, as one saved from the dialog is.
        assertEquals(c.getPkValue(), c.get("masterid"));
        assertEquals("UC", c.getDynamicObject("materialplan").getDynamicObject("operator").getString("number"));
    }

    @Test
    void taskOnAnEmptyTableAddsEveryMaterialUnlessFilteredByOffering() {
        material("A", "F1", "MTO");
        // With the offering filter on and no families stored yet, nothing is added; without the
        // filter, A is added.
        runTask(Map.of("offering_filter", "1"));
        assertTrue(families().isEmpty());
        runTask(new HashMap<>());
        assertEquals(List.of("A"), items());
    }

    @Test
    void taskFiltersByOfferingAndMaterialGroup() {
        family(material("A", "F1", "MTO"), "", null, null);
        material("B", "F2", "MTS");
        DynamicObject c = material("C", "F3", "MTS");
        // Moves C to a second offering, "O2", that no existing family uses.
        c.set("offeringcode", TestData.save("mds_offering", "name", "O2"));
        SaveServiceHelper.save(new DynamicObject[] {c});
        DynamicObject e = material("E", "F4", "MTS");
        runTask(Map.of("offering_filter", "1"));
        // With the offering filter on, B and E share A's offering "O1" and are added, while C with
        // "O2" is not.
        assertEquals(List.of("A", "B", "E"), items());

        DynamicObject std = TestData.save("bd_materialgroupstandard", "number", "S1");
        DynamicObject g1 = TestData.save("bd_materialgroup", "number", "G1", "standard", std);
        DynamicObject g2 = TestData.save("bd_materialgroup", "number", "G2", "standard", std);
        TestData.save("bd_materialgroupdetail", "material", c, "group", g2);
        TestData.save("bd_materialgroupdetail", "material", e, "group", g1);
        // Group numbers are matched within standard "S1". C is only in G2, so a G1 filter still
        // leaves it out even with the offering filter off.
        runTask(Map.of("material_classify_filter", "G1", "fstandard_number", "S1", "offering_filter", "0"));
        assertEquals(List.of("A", "B", "E"), items());
        // A comma-separated list matches either group, so C is added now.
        runTask(Map.of("material_classify_filter", "G1,G2", "fstandard_number", "S1", "offering_filter", "0"));
        assertEquals(List.of("A", "B", "C", "E"), items());
    }
}
