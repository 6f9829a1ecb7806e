// Stand-in for the Kingdee Cosmic platform: a text editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
