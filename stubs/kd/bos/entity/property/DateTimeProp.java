// Stand-in for the Kingdee Cosmic platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
