// Stand-in for the Kingdee Cosmic platform: creates entity objects and hands out ids from the in-memory store.
package kd.bos.orm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private static final Map<String, EntryType> LOOSE_ENTRIES = new ConcurrentHashMap<>();

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new object of the entity; "entity.entry" gives a new row of that entry. */
    public DynamicObject newDynamicObject(String entity) {
        int dot = entity.indexOf('.');
        if (dot < 0) {
            return new DynamicObject(EntityStore.typeOf(entity));
        }
        return new DynamicObject(entryType(entity.substring(0, dot), entity.substring(dot + 1)));
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public long genLongId(String entity) {
        return EntityStore.nextId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }

    /** The row type of an entry; an entry not in the metadata gets one loose type, shared by all its rows. */
    private static DynamicObjectType entryType(String entity, String entry) {
        DynamicObjectType main = EntityStore.typeOf(entity);
        DynamicProperty p = main.getProperty(entry);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        return LOOSE_ENTRIES.computeIfAbsent(entity + "." + entry, k -> {
            EntryType type = new EntryType(entry);
            type.setParent(main);
            LongProp id = new LongProp();
            id.setName("id");
            type.addProperty(id);
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            type.addProperty(seq);
            return type;
        });
    }
}
