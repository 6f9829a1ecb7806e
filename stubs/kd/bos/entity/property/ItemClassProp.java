// Stand-in for the Kingdee Cosmic platform: a reference whose entity is named by another field of the same object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner == null ? null : owner.getString(typePropName);
    }
}
