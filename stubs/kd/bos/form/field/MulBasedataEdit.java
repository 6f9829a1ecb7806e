// Stand-in for the Kingdee Cosmic platform: a multi-select base data editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
