// Stand-in for the Kingdee Cosmic platform: a data entity, its values kept in a map; dotted names follow references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.EntityStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final transient DataEntityState state = new DataEntityState();
    private final Set<String> dirty = new HashSet<>();
    private int initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void beginInit() {
        initializing++;
    }

    public void endInit() {
        if (initializing > 0) {
            initializing--;
        }
    }

    public boolean isInitializing() {
        return initializing > 0;
    }

    public Object getPkValue() {
        Object pk = values.get(type.getPrimaryKeyName());
        return pk == null ? Long.valueOf(0) : pk;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty p = type.getProperty(name);
        // A name with no property gives the stored value or null here, while the platform's
        // DynamicObject throws for a property its type lacks.
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return pkOf(values.get(name.substring(0, name.length() - 3)));
            }
            if ("id".equals(name)) {
                return getPkValue();
            }
            return values.get(name);
        }
        Object v = values.get(name);
        if (v == null) {
            if (values.containsKey(name) && !p.isCollection()) {
                return p.createDefault();
            }
            v = p.createDefault();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).setParent(this);
                values.put(name, v);
            }
            return v;
        }
        if (p instanceof BasedataProp && !(v instanceof DynamicObject)) {
            DynamicObject ref = EntityStore.resolve(((BasedataProp) p).getBaseEntityId(this), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return v;
    }

    private static Object pkOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? Long.valueOf(0) : v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        // An unknown name gets a new property here instead of the exception the platform raises.
        if (p == null) {
            p = type.getOrCreateProperty(name);
        }
        Object v = p.convert(value);
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        Object old = values.put(name, v);
        if (initializing == 0 && !sameValue(old, v)) {
            state.setBizChanged(p.getOrdinal(), true);
            dirty.add(name);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && pkOf(a).equals(pkOf(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** True when the raw value map holds that name (no default, no reference look-up). */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The stored value itself: a referenced object may still be only its key. */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    public void setRawValue(String name, Object value) {
        if (type.getProperty(name) == null) {
            type.getOrCreateProperty(name);
        }
        values.put(name, value);
    }

    public Set<String> getValueNames() {
        return values.keySet();
    }

    public boolean isDirty() {
        if (!dirty.isEmpty()) {
            return true;
        }
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isModified()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDirty(String name) {
        Object v = values.get(name);
        return dirty.contains(name) || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isModified();
    }

    public void clearDirty() {
        dirty.clear();
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).clearModified();
            }
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
