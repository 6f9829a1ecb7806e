// Stand-in for the Kingdee Cosmic platform: a quantity editor.
package kd.bos.form.field;

public class QtyEdit extends DecimalEdit {
}
