// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated in Java against in-memory entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/** and/or change this filter in place; the nests fold left to right: ((this AND b) OR c). */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition joined to another one by AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    /** The joined conditions; with true, also those joined to them, depth first. */
    public List<QFilterNest> getNests(boolean withChildren) {
        if (!withChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** True when the object matches; a field in an entry matches when any of its rows does. */
    public boolean test(DynamicObject obj) {
        return test(obj, Collections.emptyMap());
    }

    /**
     * True when the object matches; entryRows binds an entry path ("entryentity", "entryentity.adjustrange")
     * to the one row that its fields are read from (null for a header without rows).
     */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> entryRows) {
        boolean result = testSelf(obj, entryRows);
        for (QFilterNest nest : nests) {
            if ("OR".equals(nest.getOp())) {
                result = result || nest.getFilter().test(obj, entryRows);
            } else {
                result = result && nest.getFilter().test(obj, entryRows);
            }
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> entryRows) {
        String p = property == null ? "" : property.trim();
        List<Object> candidates = NUMBER.matcher(p).matches() ? Collections.singletonList(p)
                : values(obj, p, entryRows);
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        for (Object v : candidates) {
            if (matches(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String op, Object v) {
        switch (op) {
            case "=":
            case "==":
                return equalValues(v, value);
            case "!=":
            case "<>":
                return !equalValues(v, value);
            case ">":
                return v != null && value != null && compareValues(v, value) > 0;
            case ">=":
                return v != null && value != null && compareValues(v, value) >= 0;
            case "<":
                return v != null && value != null && compareValues(v, value) < 0;
            case "<=":
                return v != null && value != null && compareValues(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && value != null && like(normalize(v).toString(), value.toString());
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (equalValues(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /**
     * The values a dotted path reads on an object: references are followed, "x.id" and a bare reference give its key,
     * an entry bound in entryRows gives its bound row, an unbound entry gives one value per row (null when empty).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> entryRows) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, "", entryRows == null ? Collections.emptyMap() : entryRows, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (i == segs.length) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            boolean keyOfScalar = cur != null && i == segs.length - 1 && "id".equals(segs[i]);
            out.add(keyOfScalar ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        DynamicProperty p = obj.getDataEntityType().getProperty(seg);
        boolean lastOrKey = i == segs.length - 1 || i == segs.length - 2 && "id".equals(segs[i + 1]);
        if (p instanceof BasedataProp && lastOrKey) {
            out.add(keyOf(obj.getRawValue(seg)));
            return;
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            if (bound.containsKey(path)) {
                collectRow(bound.get(path), segs, i + 1, path, bound, out);
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collectRow(row, segs, i + 1, path, bound, out);
                }
            }
            return;
        }
        collect(v, segs, i + 1, path, bound, out);
    }

    private static void collectRow(DynamicObject row, String[] segs, int i, String path, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (row == null) {
            out.add(null);
        } else if (i == segs.length) {
            out.add(row.getDataEntityType().getProperty("fbasedataid") != null ? keyOf(row.getRawValue("fbasedataid"))
                    : row.getPkValue());
        } else {
            collect(row, segs, i, path, bound, out);
        }
    }

    private static Object keyOf(Object raw) {
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getPkValue();
        }
        return raw == null ? Long.valueOf(0) : raw;
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return NUMBER.matcher(s).matches() ? new BigDecimal(s) : null;
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        return "0".equals(s) || "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof BigDecimal) {
            return new Date(((BigDecimal) v).longValue());
        }
        String s = v.toString().trim();
        for (String format : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** Equality across types: numbers by value, objects by key, booleans against "1"/"0", dates by time. */
    public static boolean equalValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Order across types, nulls first: numbers by value, dates by time, text by its characters. */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!"is null".equalsIgnoreCase(String.valueOf(cp).trim()) && !"is not null".equalsIgnoreCase(String.valueOf(cp).trim())) {
            sb.append(' ').append(format(value));
        }
        String text = sb.toString();
        for (QFilterNest nest : nests) {
            String other = nest.getFilter().toString();
            text = "(" + text + ") " + nest.getOp() + " (" + other + ")";
        }
        return text;
    }

    private static String format(Object value) {
        if (value instanceof Collection || value != null && value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : items(value)) {
                sb.append(sb.length() > 1 ? "," : "").append(format(item));
            }
            return sb.append(')').toString();
        }
        Object v = normalize(value);
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return String.valueOf(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
    }
}
