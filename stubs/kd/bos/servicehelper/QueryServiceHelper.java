// Stand-in for the Kingdee Cosmic platform: flat query rows keyed by the selected names, one per entry row selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory EntityStore in this stub. query loads every header of the
 * entity and expands each entry the selected paths pass into one binding per entry row. It keeps
 * the bindings that BusinessDataServiceHelper.matches accepts, fills one row per binding under the
 * selected names, then sorts and cuts to top. queryOne, queryDataSet and the shorter overloads all
 * go through it.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /** Rows for the headers (and bound entry rows) that pass the filters, sorted by orderBy, at most top (< 0: all). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> headers = EntityStore.loadAll(entity);
        List<String[]> columns = columns(entity, fields, headers);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] column : columns) {
            rowType.addProperty(new DynamicProperty(column[1]));
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject header : headers) {
            for (Map<String, DynamicObject> binding : bindings(header, columns)) {
                if (BusinessDataServiceHelper.matches(header, filters, binding)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] column : columns) {
                        row.setRawValue(column[1], first(header, column[0], binding));
                    }
                    rows.add(new Row(header, binding, row));
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Row row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row.row);
        }
        result.clearModified();
        return result;
    }

    /** The query's rows as a data set, its columns named as the select string names them. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy);
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(names.stream().map(row::get).toArray());
        }
        return new DataSet(new RowMeta(names), values);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entity, filters).isEmpty();
    }

    private static final class Row {
        final DynamicObject header;
        final Map<String, DynamicObject> binding;
        final DynamicObject row;
        Object[] keys;

        Row(DynamicObject header, Map<String, DynamicObject> binding, DynamicObject row) {
            this.header = header;
            this.binding = binding;
            this.row = row;
        }
    }

    /** The selected columns as {path, name}; "entry.*" becomes every field of the entry. */
    private static List<String[]> columns(String entity, String fields, List<DynamicObject> headers) {
        List<String[]> columns = new ArrayList<>();
        for (String item : (fields == null ? "" : fields).split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            String path = parts[0];
            String name = parts.length > 1 ? parts[parts.length - 1] : path;
            if (path.endsWith(".*")) {
                String entry = path.substring(0, path.length() - 2);
                for (String field : entryFields(entity, entry, headers)) {
                    columns.add(new String[] {entry + "." + field, entry + "." + field});
                }
            } else {
                columns.add(new String[] {path, name});
            }
        }
        return columns;
    }

    private static Set<String> entryFields(String entity, String entry, List<DynamicObject> headers) {
        Set<String> names = new LinkedHashSet<>();
        DynamicProperty p = EntityStore.typeOf(entity).getProperty(entry);
        if (p instanceof EntryProp) {
            addNames(names, ((EntryProp) p).getDynamicCollectionItemPropertyType());
        }
        for (DynamicObject header : headers) {
            Object rows = header.getRawValue(entry);
            if (rows instanceof DynamicObjectCollection) {
                addNames(names, ((DynamicObjectCollection) rows).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    addNames(names, row.getDataEntityType());
                }
            }
        }
        return names;
    }

    private static void addNames(Set<String> names, DynamicObjectType type) {
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                names.add(p.getName());
            }
        }
    }

    /** One binding of entry paths to rows per result row: every entry that a selected path passes is expanded. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject header, List<String[]> columns) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new LinkedHashMap<>());
        for (String[] column : columns) {
            boolean expanded = true;
            while (expanded) {
                expanded = false;
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> binding : bindings) {
                    Object[] open = unboundEntry(header, column[0], binding);
                    if (open == null) {
                        next.add(binding);
                        continue;
                    }
                    expanded = true;
                    DynamicObjectCollection rows = (DynamicObjectCollection) open[1];
                    for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> more = new LinkedHashMap<>(binding);
                        more.put((String) open[0], row);
                        next.add(more);
                    }
                }
                bindings = next;
            }
        }
        return bindings;
    }

    /** The first entry on the path that the binding does not fix yet, as {entry path, rows}, or null. */
    private static Object[] unboundEntry(DynamicObject header, String path, Map<String, DynamicObject> binding) {
        Object cur = header;
        String prefix = "";
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length && cur instanceof DynamicObject; i++) {
            DynamicObject obj = (DynamicObject) cur;
            String seg = segs[i];
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            DynamicProperty p = obj.getDataEntityType().getProperty(seg);
            boolean collection = p != null && p.isCollection() || obj.getRawValue(seg) instanceof DynamicObjectCollection;
            if (!collection && (i == segs.length - 1 || p instanceof BasedataProp && "id".equals(segs[i + 1]))) {
                return null;
            }
            Object v = obj.get(seg);
            if (v instanceof DynamicObjectCollection) {
                if (!binding.containsKey(prefix)) {
                    return new Object[] {prefix, v};
                }
                cur = binding.get(prefix);
            } else {
                cur = v;
            }
        }
        return null;
    }

    private static Object first(DynamicObject header, String path, Map<String, DynamicObject> binding) {
        List<Object> values = QFilter.values(header, path, binding);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void sort(List<Row> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                keys.add(parts[0]);
                descending.add(parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT)));
            }
        }
        for (Row row : rows) {
            row.keys = new Object[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                row.keys[i] = row.row.getDataEntityType().getProperty(key) != null ? row.row.getRawValue(key)
                        : first(row.header, key, row.binding);
            }
        }
        rows.sort((a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = QFilter.compareValues(a.keys[i], b.keys[i]);
                if (c != 0) {
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        });
    }
}
