// Stand-in for the Kingdee Cosmic platform: the formula editor's plug-in: its buttons, the function picker's return, and parsing and translating the expression.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;

public class FormulaEdit extends AbstractFormPlugin {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'[^']*'|\"[^\"]*\"|[A-Za-z_\\p{IsHan}][\\w.\\p{IsHan}]*|<=|>=|<>|[-+*/=<>(),])");
    private static final Pattern NAME_OR_TEXT = Pattern.compile("'[^']*'|\"[^\"]*\"|[A-Za-z_\\p{IsHan}][\\w.\\p{IsHan}]*");
    private List<String> tokens;
    private int pos;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel", "btnfunction", "clr", "backspace", "btnadd", "btnsubtraction", "btnmultiplication",
                "btndivison", "btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor",
                "btnleft", "btnright");
    }

    /** The function picker returns the call text chosen; it goes in at the cursor. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("btnfunction".equals(e.getActionId()) && StringUtils.isNotBlank(e.getReturnData())) {
            FormulaEditHelper.insertExpression(getView(), "btnfunction", "fexpression", e.getReturnData().toString());
        }
    }

    protected CRFormula deserialize(String json) {
        return StringUtils.isBlank(json) ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** Expression and description from the form; the caption form of the expression as exprDesc. */
    protected void getFormulaObj(CRFormula formula) {
        String expression = (String) getModel().getValue("fexpression");
        formula.setExpression(expression);
        Object description = getModel().getValue("fdescription");
        formula.setDescription(new LocaleString(description == null ? null : description.toString()));
        formula.setExprDesc(tranExpression(expression));
    }

    /** The expression with each field key replaced by its caption path in the field tree (custom param treenodes). */
    protected String tranExpression(String expression) {
        if (expression == null) {
            return "";
        }
        Map<String, String> captions = new HashMap<>();
        String nodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(nodes)) {
            collectCaptions(SerializationUtils.fromJsonString(nodes, TreeNode.class), "", captions);
        }
        Matcher m = NAME_OR_TEXT.matcher(expression);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(captions.getOrDefault(m.group(), m.group())));
        }
        return m.appendTail(out).toString();
    }

    private static void collectCaptions(TreeNode node, String prefix, Map<String, String> captions) {
        for (TreeNode child : node.getChildren()) {
            String caption = prefix.isEmpty() ? child.getText() : prefix + "." + child.getText();
            captions.put(child.getId(), caption);
            collectCaptions(child, caption, captions);
        }
    }

    /** Checks the syntax and returns the expression for the calculation engine (=, <>, and, or as ==, !=, &&, ||). */
    protected String tranFormula(CRFormula formula) {
        String expression = formula.getExpression() == null ? "" : formula.getExpression().trim();
        tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int at = 0;
        while (at < expression.length()) {
            if (!m.region(at, expression.length()).lookingAt()) {
                throw new FormulaException("无法识别的内容：" + expression.substring(at).trim());
            }
            tokens.add(m.group(1));
            at = m.end();
        }
        if (tokens.isEmpty()) {
            return "";
        }
        pos = 0;
        parseOr();
        if (pos < tokens.size()) {
            throw new FormulaException("多余的内容：" + tokens.get(pos));
        }
        StringBuilder out = new StringBuilder();
        for (String t : tokens) {
            out.append("=".equals(t) ? "==" : "<>".equals(t) ? "!=" : "and".equalsIgnoreCase(t) ? "&&" : "or".equalsIgnoreCase(t) ? "||" : t);
        }
        return out.toString();
    }

    private boolean accept(String... choices) {
        for (String c : choices) {
            if (pos < tokens.size() && c.equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private void parseOr() {
        do {
            parseAnd();
        } while (accept("or"));
    }

    private void parseAnd() {
        do {
            parseCompare();
        } while (accept("and"));
    }

    private void parseCompare() {
        parseSum();
        if (accept("=", "<>", "<=", ">=", "<", ">")) {
            parseSum();
        }
    }

    private void parseSum() {
        do {
            parseTerm();
        } while (accept("+", "-"));
    }

    private void parseTerm() {
        do {
            parseOperand();
        } while (accept("*", "/"));
    }

    private void parseOperand() {
        if (accept("-")) {
            parseOperand();
            return;
        }
        if (accept("(")) {
            parseOr();
            expect(")");
            return;
        }
        String t = pos < tokens.size() ? tokens.get(pos) : null;
        if (t == null || !Character.isLetterOrDigit(t.charAt(0)) && t.charAt(0) != '_' && t.charAt(0) != '\'' && t.charAt(0) != '"'
                || t.equalsIgnoreCase("and") || t.equalsIgnoreCase("or")) {
            throw new FormulaException(t == null ? "表达式不完整" : "此处不应有：" + t);
        }
        pos++;
        if (Character.isLetter(t.charAt(0)) && accept("(")) {
            if (!accept(")")) {
                do {
                    parseOr();
                } while (accept(","));
                expect(")");
            }
        }
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new FormulaException("缺少 " + token);
        }
    }
}
