// Stand-in for the Kingdee Cosmic platform: the status field of a bill.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    @Override
    public Object createDefault() {
        return getDefaultValue() == null ? "A" : getDefaultValue();
    }
}
