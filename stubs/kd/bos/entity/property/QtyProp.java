// Stand-in for the Kingdee Cosmic platform: a quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
