/*
 * Checks the algorithm-definition bill form by driving a form view as a user would: setting
 * values, clicking fields, answering the dialogs those clicks open, and invoking save or submit.
 * Each test starts from a reset store holding two entity objects, src and dest, which serve as the
 * source and target bills. definition() opens a new bill bound to both, with one row in each
 * entry. reply() answers whichever dialog was shown last, so it must follow a click that opened
 * one. The tests cover dependent-field clearing, the close check, the dimension and field pickers,
 * the formula and custom-algorithm dialogs, and the duplicate-target-field checks on save.
 */
package kd.mmc.mds.formplugin.algorithmdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.mmc.mds.formplugin.TestData;

class AlgorithmDefEditPluginTest {
    /**
     * Entity-object records used as the source and target bill; setUp creates them again after
     * each reset, so no test sees another test's records.
     */
    private DynamicObject src;
    private DynamicObject dest;

    @BeforeEach
    void setUp() {
        // The store is reset before the two saves below, so they start from empty.
        TestData.reset();
        src = TestData.save("bos_entityobject", "id", "mds_algosrcbill", "name", "需求来源单");
        dest = TestData.save("bos_entityobject", "id", "mds_algodestbill", "name", "需求结果单");
    }

    /** A new definition with both bills and one row in each entry. */
    private FormView definition() {
        // A null primary key opens a new, unsaved bill.
        FormView view = TestData.bill("mds_algorithmdef", null);
        view.getModel().setValue("srcbill", src);
        view.getModel().setValue("destbill", dest);
        // Rows are added only after both bills are set, because changing a bill empties the
        // entries that depend on it (see the end of fieldRulesClearWhatDependsOnThem).
        view.getModel().createNewEntryRow("entryentitysrc");
        view.getModel().createNewEntryRow("entryentitydest");
        return view;
    }

    /** The user closes the dialog shown last with that data. */
    private static FormView reply(FormView view, Object data) {
        // This is the form shown most recently, so a click that opens a dialog must come right
        // before this call.
        FormView child = view.getLastShownForm();
        // The data is handed back before the close, so it is in place when the parent handles the
        // closing dialog.
        child.returnDataToParent(data);
        child.close();
        return child;
    }

    /**
     * Builds a pre-order, space-separated list of ids. A root with children material, resultqty
     * and entryentity (which has seq, qty and amount) yields "mds_algodestbill material resultqty
     * entryentity entryentity.seq entryentity.qty entryentity.amount".
     */
    private static String ids(TreeNode node) {
        StringBuilder s = new StringBuilder(node.getId());
        node.getChildren().forEach(c -> s.append(' ').append(ids(c)));
        return s.toString();
    }

    @Test
    void fieldRulesClearWhatDependsOnThem() {
        FormView view = definition();
        IDataModel model = view.getModel();
        // Each visible caption is filled together with the hidden value paired with it, so that
        // clearing the caption below can be shown to clear its partner.
        model.setValue("caldimensionsrc", "物料", 0);
        model.setValue("caldimensionvalsrc", "material", 0);
        model.setValue("caldimensiondest", "物料", 0);
        model.setValue("caldimensionvaldest", "material", 0);
        model.setValue("fieldnamesrc", "数量", 0);
        model.setValue("fieldidsrc", "resultqty", 0);
        model.setValue("calculatetextdest", "数量", 0);
        model.setValue("calculateexcdest", "qty", 0);
        model.setValue("calculateexcdest_tag", "{}", 0);
        model.setValue("calculatetextsrc", "数量*2", 0);
        model.setValue("calculateexcsrc_tag", "{}", 0);

        // Emptying a caption clears its pair: caldimension to caldimensionval, fieldnamesrc to
        // fieldidsrc, and calculatetextdest to both calculateexcdest and its _tag.
        model.setValue("caldimensionsrc", "", 0);
        model.setValue("caldimensiondest", "", 0);
        model.setValue("fieldnamesrc", "", 0);
        model.setValue("calculatetextdest", "", 0);
        assertEquals("", model.getValue("caldimensionvalsrc", 0));
        assertEquals("", model.getValue("caldimensionvaldest", 0));
        assertEquals("", model.getValue("fieldidsrc", 0));
        assertEquals("", model.getValue("calculateexcdest", 0));
        assertEquals("", model.getValue("calculateexcdest_tag", 0));
        // Changing the row's calculation method discards the source formula text and its tag, but
        // not the other fields.
        model.setValue("calmethodsrc", "1", 0);
        assertEquals("", model.getValue("calculatetextsrc", 0));
        assertEquals("", model.getValue("calculateexcsrc_tag", 0));

        // Replacing the source bill empties only the source entry. The target entry keeps its
        // single row.
        model.setValue("srcbill", dest);
        assertEquals(0, model.getEntryRowCount("entryentitysrc"));
        assertEquals(1, model.getEntryRowCount("entryentitydest"));
        // A source row is added first so that the destbill change has a row to clear in both
        // entries; without it, the zero check on entryentitysrc would pass without testing
        // anything.
        model.createNewEntryRow("entryentitysrc");
        // Replacing the target bill empties both entries. Source rows also hold target-bill
        // fields, because fieldnamesrc is picked from the target bill tree.
        model.setValue("destbill", src);
        assertEquals(0, model.getEntryRowCount("entryentitysrc"));
        assertEquals(0, model.getEntryRowCount("entryentitydest"));
    }

    @Test
    void closeAfterOnlyHiddenValuesChangedAsksNothing() {
        FormView view = definition();
        // Method "1" makes the text field open the custom-algorithm dialog instead of the formula
        // editor.
        view.getModel().setValue("calmethodsrc", "1", 0);
        view.click("calculatetextsrc");
        reply(view, Map.of("expression", "kd.x.CalcA", "describe", "自定义"));
        view.invokeOperation("save");
        // The bill is reopened by primary key after the save, so the new view starts with no
        // changes.
        FormView saved = TestData.bill("mds_algorithmdef", view.getModel().getDataEntity().getPkValue());
        saved.click("calculatetextsrc");
        // The description stays the same, so the visible text is unchanged and only the hidden
        // calculateexcsrc differs.
        reply(saved, Map.of("expression", "kd.x.CalcB", "describe", "自定义"));
        assertEquals("kd.x.CalcB", saved.getModel().getValue("calculateexcsrc", 0));
        // A change to a hidden value alone lets the view close with no prompt or message.
        saved.close();
        assertTrue(saved.isClosed());
        assertTrue(saved.getMessages().isEmpty());
        saved = TestData.bill("mds_algorithmdef", view.getModel().getDataEntity().getPkValue());
        // Editing the visible text counts as a change, so the close is held and the view stays
        // open.
        saved.getModel().setValue("calculatetextsrc", "新算法", 0);
        saved.close();
        assertFalse(saved.isClosed());
    }

    @Test
    void dimensionsArePickedPerBill() {
        FormView view = TestData.bill("mds_algorithmdef", null);
        view.getModel().createNewEntryRow("entryentitysrc");
        // No source bill is set, so the click shows a message and opens no dialog.
        view.click("caldimensionsrc");
        assertEquals("来源单据为空，请先给来源单据赋值。", view.getMessages().get(0));
        assertNull(view.getLastShownForm());

        view = definition();
        view.click("caldimensiondest");
        assertEquals("mds_caldimension", view.getLastShownForm().getFormId());
        // The picker is told the entity of the bill the clicked field belongs to. For the dest
        // field that is the target bill.
        assertEquals("mds_algodestbill", view.getLastShownForm().getFormShowParameter().getCustomParam("entityId"));
        // Insertion order matters: the keys are joined into caldimensionvaldest and the values
        // into caldimensiondest, both comma-separated in this order.
        Map<String, String> picked = new LinkedHashMap<>();
        picked.put("material", "物料");
        picked.put("entryentity.qty", "明细.数量");
        reply(view, picked);
        assertEquals("物料,明细.数量", view.getModel().getValue("caldimensiondest", 0));
        assertEquals("material,entryentity.qty", view.getModel().getValue("caldimensionvaldest", 0));
        view.click("caldimensiondest");
        // When the picker opens again, it receives the keys already stored.
        assertEquals("material,entryentity.qty", view.getLastShownForm().getFormShowParameter().getCustomParam("fieldKeyValues"));
    }

    @Test
    void targetFieldIsPickedFromTheTargetBillTree() {
        FormView view = TestData.bill("mds_algorithmdef", null);
        view.getModel().createNewEntryRow("entryentitysrc");
        // The field of the source entry still needs the target bill, so its empty-target message
        // appears.
        view.click("fieldnamesrc");
        assertEquals("目标单据为空，请先给目标单据赋值。", view.getMessages().get(0));

        view = definition();
        view.click("fieldnamesrc");
        FormView select = view.getLastShownForm();
        assertEquals("mds_billfieldselect", select.getFormId());
        // The tree is passed as a JSON string and parsed back into a TreeNode.
        TreeNode tree = JSON.parseObject((String) select.getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
        assertEquals("mds_algodestbill material resultqty entryentity entryentity.seq entryentity.qty entryentity.amount", ids(tree));
        // The dialog returns only the key. The plugin builds the caption from the entry caption
        // plus the field caption, for example "明细.数量".
        reply(view, "entryentity.qty");
        assertEquals("entryentity.qty", view.getModel().getValue("fieldidsrc", 0));
        assertEquals("明细.数量", view.getModel().getValue("fieldnamesrc", 0));
        view.click("fieldnamedest");
        reply(view, "resultqty");
        // The dest entry resolves resultqty to its own caption the same way.
        assertEquals("结果数量", view.getModel().getValue("fieldnamedest", 0));
    }

    @Test
    void formulaAndCustomAlgorithmAreSetThroughTheirDialogs() {
        FormView view = TestData.bill("mds_algorithmdef", null);
        view.getModel().createNewEntryRow("entryentitysrc");
        view.click("calculatetextsrc");
        assertEquals("来源单据为空，请先给来源单据赋值。", view.getMessages().get(0));

        view = definition();
        view.click("calculatetextsrc");
        FormView editor = view.getLastShownForm();
        assertEquals("mds_algorithm_formula", editor.getFormId());
        // The formula editor is bound to the source bill, not the target bill.
        assertEquals("mds_algosrcbill", editor.getFormShowParameter().getCustomParam("entitynumber"));
        String funcs = editor.getFormShowParameter().getCustomParam("functiontypes");
        // The function list includes sum and avg but not round.
        assertTrue(funcs.contains("\"sum\"") && funcs.contains("\"avg\"") && !funcs.contains("\"round\""));
        // Inside the editor, the function reply is inserted, the button appends "*", and "2" is
        // then typed on the end.
        editor.click("btnfunction");
        reply(editor, "sum(entryentity.planqty)");
        editor.click("btnmultiplication");
        editor.getModel().setValue("fexpression", editor.getModel().getValue("fexpression") + "2");
        editor.click("btnok");
        assertTrue(editor.isClosed());
        // OK stores the raw expression in calculateexcsrc and its captioned form, with planqty
        // shown as 计划数量, in calculatetextsrc.
        assertEquals("sum(entryentity.planqty)*2", view.getModel().getValue("calculateexcsrc", 0));
        assertEquals("sum(明细.计划数量)*2", view.getModel().getValue("calculatetextsrc", 0));
        view.click("calculatetextsrc");
        // Reopening the editor prefills it with the stored expression.
        assertEquals("sum(entryentity.planqty)*2", view.getLastShownForm().getModel().getValue("fexpression"));

        view.getModel().setValue("calmethoddest", "1", 0);
        view.click("calculatetextdest");
        assertEquals("mds_calculateplugin", view.getLastShownForm().getFormId());
        // With an empty description, the class name itself becomes both the shown text and the
        // tag.
        reply(view, Map.of("expression", "kd.x.MyCalc", "describe", ""));
        assertEquals("kd.x.MyCalc", view.getModel().getValue("calculatetextdest", 0));
        assertEquals("kd.x.MyCalc", view.getModel().getValue("calculateexcdest_tag", 0));

        // 换了来源单据，公式字段树随之更新
        view.getModel().setValue("srcbill", dest);
        // A new row is needed because changing srcbill emptied the source entry.
        view.getModel().createNewEntryRow("entryentitysrc");
        view.click("calculatetextsrc");
        assertEquals("mds_algodestbill", view.getLastShownForm().getFormShowParameter().getCustomParam("entitynumber"));
        assertTrue(((String) view.getLastShownForm().getFormShowParameter().getCustomParam("treenodes")).contains("resultqty"));
    }

    @Test
    void saveRefusesRepeatedTargetFields() {
        FormView view = definition();
        IDataModel model = view.getModel();
        // Two source rows and one target row all point at resultqty, which breaks two rules at
        // once.
        model.createNewEntryRow("entryentitysrc");
        for (int row = 0; row < 2; row++) {
            model.setValue("fieldidsrc", "resultqty", row);
            model.setValue("fieldnamesrc", "结果数量", row);
        }
        model.setValue("fieldiddest", "resultqty", 0);
        model.setValue("fieldnamedest", "结果数量", 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        // Each rule adds its own message, in the form caption(key), with the source-entry check
        // reported first.
        assertEquals("来源单据目标字段不允许重复：[结果数量(resultqty)]", view.getMessages().get(0));
        assertEquals("来源和目标单据字段不允许重复：[结果数量(resultqty)]", view.getMessages().get(1));
        // A refused save stores nothing.
        assertTrue(EntityStore.loadAll("mds_algorithmdef").isEmpty());

        model.setValue("fieldidsrc", "entryentity.qty", 1);
        model.setValue("fieldnamesrc", "明细.数量", 1);
        model.setValue("fieldiddest", "entryentity.amount", 0);
        model.setValue("fieldnamedest", "明细.金额", 0);
        model.createNewEntryRow("entryentitydest");
        model.setValue("fieldiddest", "entryentity.amount", 1);
        model.setValue("fieldnamedest", "明细.金额", 1);
        // Submit runs the same checks. The new message is at index 2 because messages build up
        // across operations.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("目标单据目标字段不允许重复：[明细.金额(entryentity.amount)]", view.getMessages().get(2));

        model.deleteEntryRow("entryentitydest", 1);
        // Once the duplicate target row is removed, the save stores both source rows.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(2, EntityStore.loadAll("mds_algorithmdef").get(0).getDynamicObjectCollection("entryentitysrc").size());
    }
}
