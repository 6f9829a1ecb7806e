// Stand-in for the Kingdee Cosmic platform: the in-memory database of entities, by entity name and primary key.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Stored objects keep references as keys; a loaded copy looks them up when they are read. An entity or entry whose
 * metadata names a table ("table", "entrytables") also lives in that table: saves and deletes write its rows, and reads
 * take them back, so the table decides which objects and entry rows exist and what their mapped fields hold.
 */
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
        DynamicObject stored = current(entity, normalizePk(pk));
        return stored == null ? null : copy(stored, false);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        Set<Object> pks = new LinkedHashSet<>(table(entity).keySet());
        JSONObject t = tableOf(entity);
        for (Row row : t == null ? Collections.<Row>emptyList() : rows(t, null, null)) {
            pks.add(normalizePk(row.get(column(t, "id"))));
        }
        List<DynamicObject> all = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = current(entity, pk);
            if (stored != null) {
                all.add(copy(stored, false));
            }
        }
        return all;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return current(entity, normalizePk(pk)) != null;
    }

    /** Inserts or replaces the whole object; new objects and rows get their keys at once. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = copy(obj, true);
        table(entity).put(normalizePk(obj.getPkValue()), stored);
        write(entity, stored);
        obj.clearDirty();
        obj.getDataEntityState().setFromDatabase(true);
    }

    /** Writes only the properties changed on this object since it was loaded. */
    public static synchronized void update(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = current(entity, normalizePk(obj.getPkValue()));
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
        write(entity, stored);
        obj.clearDirty();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Object key = normalizePk(pk);
        boolean found = current(entity, key) != null;
        table(entity).remove(key);
        erase(entity, key);
        return found;
    }

    /** The table the entity's metadata keeps it in ("table"); null when it names none. */
    private static JSONObject tableOf(String entity) {
        return EntityMetadataCache.getMetadata(EntityMetadataCache.entityOf(entity)).getJSONObject("table");
    }

    /** The tables of its entries ("entrytables"), by entry name. */
    private static Map<String, Object> entryTables(String entity) {
        JSONObject entries = EntityMetadataCache.getMetadata(EntityMetadataCache.entityOf(entity)).getJSONObject("entrytables");
        return entries == null ? Collections.emptyMap() : entries;
    }

    /** The column a field is kept in; null when the table doesn't keep it. */
    private static String column(JSONObject table, String field) {
        return table.getJSONObject("columns").getString(field);
    }

    private static List<Row> rows(JSONObject table, String column, Object value) {
        List<Row> rows = new ArrayList<>();
        DataSet ds = DB.queryDataSet("EntityStore", DBRoute.base, "select * from " + table.getString("name")
                + (column == null ? "" : " where " + column + " = ?"), column == null ? null : new Object[] {value});
        ds.forEach(rows::add);
        return rows;
    }

    /**
     * The stored object brought up to date with its tables, or null: a row only in the table becomes an object, one
     * gone from the table is gone; a row of a shared table belongs to the entity that holds its key.
     */
    private static DynamicObject current(String entity, Object pk) {
        DynamicObject stored = table(entity).get(pk);
        JSONObject t = tableOf(entity);
        if (t != null) {
            List<Row> rows = rows(t, column(t, "id"), pk);
            if (rows.isEmpty() || stored == null && heldElsewhere(entity, t.getString("name"), pk)) {
                return null;
            }
            if (stored == null) {
                stored = new DynamicObject(typeOf(entity));
                table(entity).put(pk, stored);
            }
            read(stored, t, rows.get(0));
        }
        if (stored != null) {
            for (Map.Entry<String, Object> e : entryTables(entity).entrySet()) {
                readEntry(stored, e.getKey(), (JSONObject) e.getValue(), pk);
            }
        }
        return stored;
    }

    private static boolean heldElsewhere(String entity, String tableName, Object pk) {
        for (Map.Entry<String, Map<Object, DynamicObject>> e : TABLES.entrySet()) {
            JSONObject other = tableOf(e.getKey());
            if (!e.getKey().equals(EntityMetadataCache.entityOf(entity)) && other != null
                    && tableName.equalsIgnoreCase(other.getString("name")) && e.getValue().containsKey(pk)) {
                return true;
            }
        }
        return false;
    }

    private static void read(DynamicObject obj, JSONObject table, Row row) {
        for (Map.Entry<String, Object> c : table.getJSONObject("columns").entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(c.getKey());
            Object v = row.get((String) c.getValue());
            obj.setRawValue(c.getKey(), p == null ? v : p.convert(v));
        }
    }

    /** The entry's rows as its table has them, in the stored order; rows are matched by key, when the table keeps one. */
    private static void readEntry(DynamicObject stored, String entry, JSONObject table, Object pk) {
        String key = column(table, "id");
        Map<Object, Row> byKey = new LinkedHashMap<>();
        for (Row row : rows(table, table.getString("parent"), pk)) {
            byKey.put(key == null || row.get(key) == null ? new Object() : normalizePk(row.get(key)), row);
        }
        DynamicObjectType type = ((EntryProp) stored.getDataEntityType().getProperty(entry)).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, stored);
        for (DynamicObject r : stored.getDynamicObjectCollection(entry)) {
            Row row = byKey.remove(normalizePk(r.getPkValue()));
            if (row != null) {
                read(r, table, row);
                rows.add(r);
            }
        }
        for (Row row : byKey.values()) {
            DynamicObject r = new DynamicObject(type);
            read(r, table, row);
            rows.add(r);
        }
        rows.clearModified();
        stored.setRawValue(entry, rows);
    }

    /** Replaces the object's rows in its tables by those of the stored object. */
    private static void write(String entity, DynamicObject stored) {
        Object pk = normalizePk(stored.getPkValue());
        erase(entity, pk);
        JSONObject t = tableOf(entity);
        if (t != null) {
            insert(t, stored, null, null);
        }
        for (Map.Entry<String, Object> e : entryTables(entity).entrySet()) {
            for (DynamicObject row : stored.getDynamicObjectCollection(e.getKey())) {
                insert((JSONObject) e.getValue(), row, ((JSONObject) e.getValue()).getString("parent"), pk);
            }
        }
    }

    private static void erase(String entity, Object pk) {
        JSONObject t = tableOf(entity);
        if (t != null) {
            DB.execute(DBRoute.base, "delete from " + t.getString("name") + " where " + column(t, "id") + " = ?", new Object[] {pk});
        }
        for (Object e : entryTables(entity).values()) {
            JSONObject et = (JSONObject) e;
            DB.execute(DBRoute.base, "delete from " + et.getString("name") + " where " + et.getString("parent") + " = ?", new Object[] {pk});
        }
    }

    private static void insert(JSONObject table, DynamicObject obj, String parent, Object parentPk) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parent != null) {
            columns.add(parent);
            values.add(parentPk);
        }
        for (Map.Entry<String, Object> c : table.getJSONObject("columns").entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(c.getKey());
            Object v = "id".equals(c.getKey()) ? obj.getPkValue() : obj.getRawValue(c.getKey());
            v = v == null && p != null && !p.isCollection() ? p.createDefault() : v;
            columns.add((String) c.getValue());
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null && p instanceof BasedataProp ? 0L : v);
        }
        DB.execute(DBRoute.base, "insert into " + table.getString("name") + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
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
