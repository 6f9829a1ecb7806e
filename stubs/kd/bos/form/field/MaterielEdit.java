// Stand-in for the Kingdee Cosmic platform: a material editor.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
