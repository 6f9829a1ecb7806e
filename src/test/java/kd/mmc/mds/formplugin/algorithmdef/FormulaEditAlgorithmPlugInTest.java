/*
 * Checks the formula editor dialog opened directly with the custom parameters the algorithm
 * definition passes: a serialized CRFormula, the source entity number, that bill's field tree and
 * a list of functions. The tests cover how an expression is shown with field captions, the parse
 * check and the three forms returned on OK, a cancel that returns nothing, and editing through
 * operator buttons, backspace, clear and the function picker.
 */
package kd.mmc.mds.formplugin.algorithmdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mmc.mds.formplugin.TestData;

class FormulaEditAlgorithmPlugInTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /** The editor as the definition opens it, on the source bill's field tree. */
    private static FormView editor(String expression) {
        // The formula carries both an expression and a localized description, and travels to the
        // dialog as JSON under "formula".
        CRFormula formula = new CRFormula();
        formula.setExpression(expression);
        formula.getDescription().setLocaleValue("计划量");
        BillTreeBuildParameter tree = new BillTreeBuildParameter(EntityMetadataCache.getDataEntityType("mds_algosrcbill"));
        tree.setIncludePKField(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mds_algorithm_formula");
        parameter.setCustomParam("formula", SerializationUtils.toJsonString(formula));
        parameter.setCustomParam("entitynumber", "mds_algosrcbill");
        parameter.setCustomParam("treenodes", SerializationUtils.toJsonString(ResourceFieldUtil.buildCalTreeNodes(tree)));
        // Only sum and max are offered. The picker check below shows that avg is absent.
        parameter.setCustomParam("functiontypes", ResourceFieldUtil.getFuncsXML(new String[] {"sum", "max"}));
        return FormView.open(parameter);
    }

    @Test
    void openShowsTheFormulaAndItsCaptions() {
        FormView view = editor("entryentity.planqty*entryentity.price+qty");
        assertEquals("entryentity.planqty*entryentity.price+qty", view.getModel().getValue("fexpression"));
        assertEquals("计划量", view.getModel().getValue("fdescription"));
        // Each field key is replaced by its caption: entryentity.planqty becomes 明细.计划数量 and qty
        // becomes 数量.
        assertEquals("明细.计划数量*明细.单价+数量", view.getModel().getValue("ftranexpr"));
        String caseWhen = "case when qty > 0 then qty else 0 end";
        // A case-when expression is shown as written, with qty not replaced by its caption.
        assertEquals(caseWhen, editor(caseWhen).getModel().getValue("ftranexpr"));
    }

    @Test
    void okReturnsTheFormulaUnlessItDoesNotParse() {
        FormView view = editor("");
        view.getModel().setValue("fexpression", "qty*(price");
        view.click("btnok");
        // An expression that does not parse keeps the dialog open and reports a syntax error.
        assertEquals("表达式有语法错误：缺少 )", view.getMessages().get(0));
        assertFalse(view.isClosed());

        view.getModel().setValue("fexpression", "qty>0 and max(entryentity.price, 1)<>2");
        view.getModel().setValue("fdescription", "有量");
        view.click("btnok");
        assertTrue(view.isClosed());
        // OK returns the formula as JSON. exprDesc holds the captioned text, and exprTran holds
        // the translated expression: "and" becomes "&&", "<>" becomes "!=", and spaces are
        // dropped.
        CRFormula returned = SerializationUtils.fromJsonString((String) view.getReturnData(), CRFormula.class);
        assertEquals("qty>0 and max(entryentity.price, 1)<>2", returned.getExpression());
        assertEquals("数量>0 and max(明细.单价, 1)<>2", returned.getExprDesc());
        assertEquals("qty>0&&max(entryentity.price,1)!=2", returned.getExprTran());
        assertEquals("有量", returned.getDescription().toString());

        view = editor("qty");
        view.click("btncancel");
        assertTrue(view.isClosed());
        // Cancel closes the dialog with no return data.
        assertNull(view.getReturnData());
    }

    @Test
    void buttonsAndFunctionPickerEditTheExpression() {
        FormView view = editor("qty");
        String[] buttons = {"btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnequal", "btnnotequal", "btnlessthen",
            "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor", "btnleft", "btnright"};
        for (String button : buttons) {
            view.click(button);
        }
        // Each button appends its operator in order. "and" and "or" are padded with spaces on both
        // sides, and the brackets come last.
        assertEquals("qty+-*/=<><><=>= and  or ()", view.getModel().getValue("fexpression"));
        view.click("backspace");
        view.click("backspace");
        // Each backspace removes one character, first ")" and then "(".
        assertEquals("qty+-*/=<><><=>= and  or ", view.getModel().getValue("fexpression"));

        view.click("clr");
        assertEquals("", view.getModel().getValue("fexpression"));
        view.getModel().setValue("fexpression", "price*");
        view.click("btnfunction");
        FormView picker = view.getLastShownForm();
        assertEquals("bos_funcsetting", picker.getFormId());
        String funcs = picker.getFormShowParameter().getCustomParam("functiontypes");
        assertTrue(funcs.contains("\"sum\"") && funcs.contains("\"max\"") && !funcs.contains("\"avg\""));
        assertEquals("mds_algosrcbill", picker.getFormShowParameter().getCustomParam("entitynumber"));
        // The picked call is appended after "price*", and btnadd then adds "+".
        picker.returnDataToParent("sum(entryentity.planqty)");
        picker.close();
        view.click("btnadd");
        assertEquals("price*sum(entryentity.planqty)+", view.getModel().getValue("fexpression"));
    }
}
