// Stand-in for the Kingdee Cosmic platform: a decimal editor.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
