// Stand-in for the Kingdee Cosmic platform: a date-time editor.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
