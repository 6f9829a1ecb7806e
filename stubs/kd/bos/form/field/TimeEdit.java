// Stand-in for the Kingdee Cosmic platform: a time-of-day editor.
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
