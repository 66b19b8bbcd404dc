// Stand-in for the host platform's entity object: properties by name (any case), references and entries.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {

    final DynamicObjectType type;
    final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, DynamicObjectCollection> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * The value of a property. A dotted name walks references ("eventid.number"); "ref.id" is the
     * stored id of the reference. A reference is loaded from the database on first use.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return reference(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object raw = values.get(head);
        if (!(raw instanceof DynamicObject) && "id".equalsIgnoreCase(rest)) {
            return raw;
        }
        Object target = reference(head);
        return target instanceof DynamicObject ? ((DynamicObject) target).get(rest) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        return ObjectConverter.convert(get(name), String.class, false);
    }

    public long getLong(String name) {
        return ObjectConverter.convert(get(name), Long.class, false);
    }

    public int getInt(String name) {
        return ObjectConverter.convert(get(name), Integer.class, false);
    }

    public boolean getBoolean(String name) {
        return ObjectConverter.convert(get(name), Boolean.class, false);
    }

    public Date getDate(String name) {
        return ObjectConverter.convert(get(name), Date.class, false);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The rows of an entry; an object that has none yet gets an empty collection of the entry type. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = entries.get(name);
        if (rows == null) {
            DynamicObjectType entryType = type.entries.get(name.toLowerCase(Locale.ROOT));
            if (entryType == null) {
                throw new IllegalArgumentException(type.getName() + " has no entry " + name);
            }
            rows = new DynamicObjectCollection(entryType);
            entries.put(name, rows);
        }
        return rows;
    }

    private Object reference(String name) {
        Object v = values.get(name);
        String target = type.refs.get(name.toLowerCase(Locale.ROOT));
        if (target == null || v == null || v instanceof DynamicObject) {
            return v;
        }
        DynamicObject loaded = EntityStore.loadById(target, v);
        if (loaded != null) {
            values.put(name, loaded);
        }
        return loaded;
    }
}
