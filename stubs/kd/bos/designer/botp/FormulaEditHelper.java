// Stand-in for the Kingdee Cosmic platform: edits a formula field at its cursor (kept in the page cache while the text is unchanged; else the end).
package kd.bos.designer.botp;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public final class FormulaEditHelper {
    private FormulaEditHelper() {
    }

    /** Inserts the text at the cursor; a word operator (and, or) is set off by spaces. */
    public static void insertExpression(IFormView view, String key, String fieldKey, String text) {
        String value = valueOf(view, fieldKey);
        int at = cursor(view, fieldKey, value);
        String insert = text.matches("[A-Za-z]+") ? " " + text + " " : text;
        set(view, fieldKey, value.substring(0, at) + insert + value.substring(at), at + insert.length());
    }

    /** Deletes the character before the cursor. */
    public static void backSpaceExpression(IFormView view, String key, String fieldKey) {
        String value = valueOf(view, fieldKey);
        int at = cursor(view, fieldKey, value);
        if (at > 0) {
            set(view, fieldKey, value.substring(0, at - 1) + value.substring(at), at - 1);
        }
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(fieldKey + "_cursor", index + ":" + valueOf(view, fieldKey));
    }

    private static void set(IFormView view, String fieldKey, String value, int cursor) {
        view.getModel().setValue(fieldKey, value);
        setCursorIndex(view, fieldKey, cursor);
    }

    private static String valueOf(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String fieldKey, String value) {
        IPageCache cache = view.getPageCache();
        String kept = cache.get(fieldKey + "_cursor");
        int colon = kept == null ? -1 : kept.indexOf(':');
        return colon > 0 && kept.substring(colon + 1).equals(value) ? Integer.parseInt(kept.substring(0, colon)) : value.length();
    }
}
