// Stand-in for the Kingdee Cosmic platform: saves entity objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    /** Inserts or replaces whole objects; a new object gets its key at once. Returns the keys. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            EntityStore.save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    /** Writes only the properties changed on the object since it was loaded. */
    public static void update(DynamicObject obj) {
        EntityStore.update(obj);
    }

    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.update(obj);
        }
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return saveOperate("save", entity, objs, option);
    }

    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, objs, option);
    }
}
