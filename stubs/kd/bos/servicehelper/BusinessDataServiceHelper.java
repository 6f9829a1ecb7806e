// Stand-in for the Kingdee Cosmic platform: loads whole entity objects from the in-memory store, filtered by QFilters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The selected fields are ignored: every loaded object is whole; its references are read when used. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null || entity == null) {
            return null;
        }
        DynamicObject obj = EntityStore.load(entity, pk);
        if (obj != null) {
            obj.getDataEntityState().setFromDatabase(true);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * Reads the store on every call and keeps no cache, unlike the platform, which serves these
     * loads from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject obj : find(entity, filters)) {
            byPk.put(obj.getPkValue(), obj);
        }
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, entity);
            if (obj != null) {
                byPk.put(obj.getPkValue(), obj);
            }
        }
        return byPk;
    }

    /**
     * Likewise loads straight from the store; no cache sits behind it in this stub.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    /** The stored objects of the entity that pass every filter, in insertion order; null or no filters = all. */
    static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : EntityStore.loadAll(entity)) {
            if (matches(obj, filters, null)) {
                obj.getDataEntityState().setFromDatabase(true);
                found.add(obj);
            }
        }
        return found;
    }

    static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> entryRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, entryRows)) {
                    return false;
                }
            }
        }
        return true;
    }
}
