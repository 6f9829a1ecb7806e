// Stand-in for the Kingdee Cosmic platform: a time-of-day field, in seconds of the day.
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
}
