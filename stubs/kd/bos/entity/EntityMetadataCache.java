// Stand-in for the Kingdee Cosmic platform: reads entity and form metadata from metadata/<id>.json in the resources.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

/**
 * A metadata file: {"name": caption, "mainorg": field, "fields": {key: spec}, "entries": {entry: {key: spec}},
 * "entrynames": {entry: caption}, "plugins": [class], "listplugins": [class], "importplugin": class,
 * "controls": {key: control class}, "billlists": {list control: entity}}; a key declared in "fields" (e.g. "id": "text")
 * keeps its kind. A spec is "kind[:base data entity][=default]" or {"type", "ref", "default", "name", "items": {value: caption}}.
 * A form that shows another entity's data names it in "entity"; an entity with "base" has that entity's fields first.
 * An entity kept in a table names it in "table": {"name": table, "columns": {field: column}}, the column of "id" its key;
 * an entry kept in a table, in "entrytables": {entry: {"name", "parent": column of the entity's key, "columns"}}, its
 * rows matched by the column of "id" when it has one. Other fields stay in the in-memory store (EntityStore).
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static JSONObject getMetadata(String id) {
        return FILES.computeIfAbsent(id, k -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + k + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = build(name);
            MainEntityType old = TYPES.putIfAbsent(name, type);
            type = old == null ? type : old;
        }
        return type;
    }

    /** The model type of an entity's list form: the fields in its "listfields". */
    public static MainEntityType getListType(String entity) {
        return TYPES.computeIfAbsent(entity + "#list", k -> {
            MainEntityType type = new MainEntityType(entity);
            type.addProperty(named(new LongProp(), "id"));
            addFields(type, getMetadata(entity).getJSONObject("listfields"));
            return type;
        });
    }

    /** The entity whose data a form shows: its metadata's "entity", else itself. */
    public static String entityOf(String id) {
        String entity = getMetadata(id).getString("entity");
        return entity == null ? id : entity;
    }

    private static MainEntityType build(String name) {
        JSONObject meta = getMetadata(name);
        if (meta.getString("entity") != null) {
            return getDataEntityType(meta.getString("entity"));
        }
        if (meta.getString("base") != null) {
            meta = withBase(getMetadata(meta.getString("base")), meta);
        }
        MainEntityType type = new MainEntityType(name);
        if (meta.getJSONObject("fields") == null || !meta.getJSONObject("fields").containsKey("id")) {
            type.addProperty(named(new LongProp(), "id")); // a key declared in "fields" (e.g. "id": "text") keeps its kind
        }
        type.setMainOrg(meta.getString("mainorg"));
        if (meta.getString("name") != null) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        addFields(type, meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                EntryType entryType = new EntryType(entryName);
                entryType.setParent(type);
                entryType.addProperty(named(new LongProp(), "id"));
                entryType.addProperty(named(new IntegerProp(), "seq"));
                addFields(entryType, entries.getJSONObject(entryName));
                EntryProp entry = new EntryProp();
                entry.setName(entryName);
                JSONObject entryNames = meta.getJSONObject("entrynames");
                if (entryNames != null && entryNames.getString(entryName) != null) {
                    entry.setDisplayName(new LocaleString(entryNames.getString(entryName)));
                }
                entry.setItemType(entryType);
                type.addProperty(entry);
            }
        }
        return type;
    }

    /** An entity's own fields and entries added after those of the entity it is based on. */
    private static JSONObject withBase(JSONObject base, JSONObject own) {
        JSONObject meta = (JSONObject) own.clone();
        JSONObject fields = new JSONObject(true);
        fields.putAll(base.getJSONObject("fields") == null ? new JSONObject() : base.getJSONObject("fields"));
        fields.putAll(own.getJSONObject("fields") == null ? new JSONObject() : own.getJSONObject("fields"));
        JSONObject entries = new JSONObject(true);
        for (JSONObject m : new JSONObject[] {base, own}) {
            JSONObject e = m.getJSONObject("entries");
            for (String name : e == null ? java.util.Collections.<String>emptySet() : e.keySet()) {
                JSONObject entry = entries.getJSONObject(name) == null ? new JSONObject(true) : entries.getJSONObject(name);
                entry.putAll(e.getJSONObject(name));
                entries.put(name, entry);
            }
        }
        meta.put("fields", fields);
        meta.put("entries", entries);
        return meta;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec;
            if (f.getValue() instanceof String) {
                String s = (String) f.getValue();
                spec = new JSONObject();
                int eq = s.indexOf('=');
                if (eq >= 0) {
                    spec.put("default", s.substring(eq + 1));
                    s = s.substring(0, eq);
                }
                int colon = s.indexOf(':');
                spec.put("type", colon >= 0 ? s.substring(0, colon) : s);
                if (colon >= 0) {
                    spec.put("ref", s.substring(colon + 1));
                }
            } else {
                spec = (JSONObject) f.getValue();
            }
            DynamicProperty p = named(create(type, f.getKey(), spec), f.getKey());
            if (spec.getString("name") != null) {
                p.setDisplayName(new LocaleString(spec.getString("name")));
            }
            type.addProperty(p);
            if (spec.get("default") != null) {
                p.setDefaultValue(spec.get("default"));
            }
        }
    }

    private static DynamicProperty named(DynamicProperty p, String name) {
        p.setName(name);
        return p;
    }

    private static DynamicProperty create(DynamicObjectType owner, String key, JSONObject spec) {
        String kind = spec.getString("type");
        switch (kind) {
            case "text":
                return new TextProp();
            case "combo":
            case "billstatus":
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new BillStatusProp();
                JSONObject items = spec.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        combo.getComboItems().add(new ValueMapItem(v, new LocaleString(items.getString(v))));
                    }
                }
                return combo;
            case "decimal":
                return new DecimalProp();
            case "qty":
                return new QtyProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "basedata":
            case "group":
                BasedataProp ref = "group".equals(kind) ? new GroupProp() : new BasedataProp();
                ref.setBaseEntityId(spec.getString("ref"));
                return ref;
            case "itemclass":
                ItemClassProp item = new ItemClassProp();
                item.setTypePropName(spec.getString("ref"));
                return item;
            case "mulbasedata":
                DynamicObjectType rows = new DynamicObjectType(owner.getName() + "." + key);
                rows.addProperty(named(new LongProp(), "pkid"));
                BasedataProp base = new BasedataProp();
                base.setName("fbasedataid");
                base.setBaseEntityId(spec.getString("ref"));
                rows.addProperty(base);
                MulBasedataProp mul = new MulBasedataProp();
                mul.setItemType(rows);
                return mul;
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " of " + key);
        }
    }
}
