// Stand-in for the Kingdee Cosmic platform: the in-memory database of entities, by entity name and primary key.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/** Stored objects keep references as keys; a loaded copy looks them up when they are read. */
public final class EntityStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private EntityStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store, for a fresh start. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.entityOf(entity), k -> new LinkedHashMap<>());
    }

    public static Object normalizePk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk);
    }

    public static DynamicObject resolve(String entity, Object pk) {
        return entity == null || isEmptyPk(pk) ? null : load(entity, pk);
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(normalizePk(pk));
        return stored == null ? null : copy(stored, false);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            all.add(copy(stored, false));
        }
        return all;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(normalizePk(pk));
    }

    /** Inserts or replaces the whole object; new objects and rows get their keys at once. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(normalizePk(obj.getPkValue()), copy(obj, true));
        obj.clearDirty();
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Writes only the properties changed on this object since it was loaded. */
    public static synchronized void update(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = table(entity).get(normalizePk(obj.getPkValue()));
        if (stored == null) {
            save(obj);
            return;
        }
        assignIds(obj);
        DynamicObject changed = copy(obj, true);
        for (String name : obj.getValueNames()) {
            if (obj.isDirty(name)) {
                stored.setRawValue(name, changed.getRawValue(name));
            }
        }
        obj.clearDirty();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(normalizePk(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyPk(obj.getRawValue("id")) && obj.getDataEntityType().getProperty("id") != null) {
            obj.beginInit();
            obj.set("id", nextId());
            obj.endInit();
        }
        for (String name : obj.getValueNames()) {
            Object v = obj.getRawValue(name);
            if (v instanceof DynamicObjectCollection && !(obj.getDataEntityType().getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getDataEntityType().getProperty("id") == null) {
                        row.getDataEntityType().getOrCreateProperty("id");
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A copy with new collections; when storing, referenced objects become their keys. */
    private static DynamicObject copy(DynamicObject src, boolean toStore) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (String name : src.getValueNames()) {
            Object v = src.getRawValue(name);
            DynamicProperty p = src.getDataEntityType().getProperty(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    copy.add(copy(row, toStore));
                }
                copy.clearModified();
                v = copy;
            } else if (v instanceof DynamicObject && toStore) {
                v = p instanceof BasedataProp ? ((DynamicObject) v).getPkValue() : v;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.setRawValue(name, v);
        }
        return dst;
    }

    /** The type that objects of this entity name are made of. */
    public static DynamicObjectType typeOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
