// Stand-in for the Kingdee Cosmic platform: a unit editor.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
