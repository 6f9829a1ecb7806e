// Stand-in for the Kingdee Cosmic platform: deletes entity objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    /** Deletes the objects that pass the filters (null or none: all); returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", filters)) {
            if (EntityStore.delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (EntityStore.delete(entity, pk)) {
                count++;
            }
        }
        return count;
    }
}
