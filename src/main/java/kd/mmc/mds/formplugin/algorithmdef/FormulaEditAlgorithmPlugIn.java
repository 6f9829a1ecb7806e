/*
 * Backs a formula editing dialog. The caller passes a serialized formula in the "formula" show
 * parameter, and it is loaded into the expression, description and translated-expression fields
 * when the form is created. Toolbar buttons edit the expression text in place, open a function
 * picker, cancel or confirm. Confirming reads the same parameter again, stores a translated
 * expression on it and returns its JSON to the parent view. Expressions recognised as case/when
 * blocks skip the inherited translation, on display and on confirm, and are kept as written.
 */
package kd.mmc.mds.formplugin.algorithmdef;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.formula.excel.FormulaException;

/**
 * @Description: 表达式编辑
 */
public class FormulaEditAlgorithmPlugIn extends FormulaEdit {

    /**
     * Runs once the new form data exists. It fills the fields from the caller's "formula"
     * parameter, so that parameter must be present and deserializable.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = deserialize(formulaJson);
        setFormulaObj(formulaObj);
    }

    /**
     * Writes the raw expression, the description text and the translated expression into the three
     * model fields. A null description would make the toString call fail.
     */
    protected void setFormulaObj(CRFormula formulaObj) {
        this.getModel().setValue("fexpression", formulaObj.getExpression());
        this.getModel().setValue("fdescription", formulaObj.getDescription().toString());
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        this.getModel().setValue("ftranexpr", tranExpr);
    }

    @Override
    protected String tranExpression(String expression) {
        // A case/when expression is returned unchanged; anything else goes through the inherited
        // translation.
        if (checkIsCaseWhen(expression)) {
            return expression;
        } else {
            return super.tranExpression(expression);
        }
    }

    /**
     * Dispatches on the clicked control key. Keys other than the five named ones fall through to
     * clickCompareButton, which ignores keys it does not map.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            // The object is rebuilt from the original show parameter, not from the model, and is
            // then passed to the inherited getFormulaObj before its expression is read.
            String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
            CRFormula formulaObj = deserialize(formulaJson);
            getFormulaObj(formulaObj);

            try {
                String expression = formulaObj.getExpression();
                // Mirrors tranExpression: a case/when expression is stored as its own translation,
                // so tranFormula is never asked to parse it.
                if (checkIsCaseWhen(expression)) {
                    formulaObj.setExprTran(formulaObj.getExpression());
                } else {
                    String tranExpr = tranFormula(formulaObj);
                    formulaObj.setExprTran(tranExpr);
                }
            } catch (FormulaException formulaException) {
                // Shows the cause's message when the formula exception wraps one, otherwise its
                // own message. Returning here leaves the dialog open for correction.
                getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FormulaEdit_0", "mmc-mds-formplugin"),
                        formulaException.getCause() != null ? formulaException.getCause().getMessage() : formulaException.getMessage()));
                return;
            } catch (Exception exception) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FormulaEdit_0", "mmc-mds-formplugin"),
                        exception.getMessage()));
                return;
            }
            // Reached only when translation succeeded; the parent receives the updated formula as
            // JSON before the view closes.
            getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            getView().close();

        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            getView().close();

        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "btnfunction")) {
            showFuncSetting();

        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "clr")) {
            // Clearing the text also resets the cursor to position 0, so later inserts start at
            // the beginning.
            this.getModel().setValue("fexpression", "");
            FormulaEditHelper.setCursorIndex(getView(), "fexpression", 0);

        } else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), "backspace")) {
            FormulaEditHelper.backSpaceExpression(getView(), "backspace", "fexpression");

        } else {
            clickCompareButton(ctlSource.getKey());
        }
    }

    /**
     * Finds the function type XML in order: the show parameter, then the page cache, then a fresh
     * build from FunctionTypes that is cached for later clicks. The close callback is keyed
     * "btnfunction".
     */
    private void showFuncSetting() {
        String funcsXML = (String) getView().getFormShowParameter().getCustomParam("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = this.getPageCache().get("functiontypes");
            if (StringUtils.isBlank(funcsXML)) {
                FunctionTypes functionTypes = FunctionTypes.get();
                funcsXML = FunctionTypes.serializeToXML(functionTypes);
                this.getPageCache().put("functiontypes", funcsXML);
            }
        }
        String jsonNode = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        // 取实体标识
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entitynumber");
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnfunction");
        FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, getView(), closeCallBack);
    }

    /**
     * Maps an operator button key to the text it inserts, for example "btnnotequal" to "<>" and
     * "btnand" to "and". An unknown key leaves the value empty.
     */
    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "=";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            default:
                break;
        }
        // Only a mapped key inserts text, at the cursor of the fexpression field under that
        // button's key.
        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(getView(), compareKey, "fexpression", compareValue);
        }
    }

    /**
     * 校验是否是case when 表达式
     */
    private boolean checkIsCaseWhen(String expression) {
        // Collects the keyword tokens found; null or empty input leaves the set empty and yields
        // false.
        Set<String> keyWords = new HashSet<>(16);
        if (StringUtils.isNotEmpty(expression)) {
            // 替换多个空格为单个空格
            expression = expression.replaceAll("\\s+", " ");

            // Splitting on non-word runs isolates tokens: "case when a>1 then 2 else 3 end" gives
            // case, when, a, 1, then, 2, else, 3, end.
            String[] words = expression.split("\\W+");
            for (String word : words) {
                if ("case".equalsIgnoreCase(word)) {
                    keyWords.add(word);
                }
                if ("when".equalsIgnoreCase(word)) {
                    keyWords.add(word);
                }
                if ("then".equalsIgnoreCase(word)) {
                    keyWords.add(word);
                }
                if ("end".equalsIgnoreCase(word)) {
                    keyWords.add(word);
                }
            }
        }
        // True when at least four distinct spellings were collected; the example above yields
        // {case, when, then, end}, size 4, while "a+b" yields 0.
        return keyWords.size() >= 4;
    }

}
