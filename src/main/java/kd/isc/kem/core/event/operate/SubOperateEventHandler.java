/*
 * Converts the values of an event data map to the types named by its data_entry rows. For struct
 * fields it recurses through the rows whose pid is the struct row's id. getData walks the rows of
 * one level, convert maps each value by its ParamType, and toBoolean and toMultiLang handle the
 * two types that need more than a parse. A bad number or boolean surfaces as an
 * IllegalArgumentException carrying the field's dotted path, such as order.items[2].qty.
 */
package kd.isc.kem.core.event.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.model.MultiLangString;

/**
 * Formats event data by the event's data_entry rows.
 */
public class SubOperateEventHandler {

    private SubOperateEventHandler() {
    }

    /**
     * Returns a copy of data in which each field described by a row under parentId is converted to
     * the row's type; other fields are kept as they are. A value that does not fit its type throws
     * an IllegalArgumentException naming the field.
     *
     * @param rowsByPid  data_entry rows (paraname, paratype, ismultivalue, id) grouped by pid
     * @param parentPath path of data in the event data, for messages; null at the root
     */
    public static Map<String, Object> getData(Map<String, Object> data, long parentId,
                                              Map<Long, List<DynamicObject>> rowsByPid, Object parentPath,
                                              EventType eventType) {
        // Works on a copy, so the caller's map is not changed. Fields that have no row pass into
        // the result untouched.
        Map<String, Object> result = new LinkedHashMap<>(data);
        List<DynamicObject> rows = rowsByPid.get(parentId);
        // With no rows under this parent there is nothing to convert, and the copy is returned as
        // is.
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            String name = row.getString("paraname");
            Object value = result.get(name);
            // A row without a name, or a field that is absent or null, is skipped; null is never
            // converted.
            if (name == null || value == null) {
                continue;
            }
            String path = parentPath == null ? name : parentPath + "." + name;
            // An unknown paratype gives null, and convert then passes the value through unchanged.
            ParamType type = typeOf(row.getString("paratype"));
            long id = row.getLong("id");
            if (row.getBoolean("ismultivalue")) {
                // A single non-collection value of a multivalue field is wrapped, so 5 becomes
                // [5]. Each element's path gets its index, as in lines[0] and lines[1].
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
                List<Object> list = new ArrayList<>(values.size());
                int i = 0;
                for (Object element : values) {
                    list.add(convert(element, type, id, rowsByPid, path + "[" + i++ + "]", eventType));
                }
                result.put(name, list);
            } else {
                result.put(name, convert(value, type, id, rowsByPid, path, eventType));
            }
        }
        return result;
    }

    /**
     * Matches paratype ignoring case. A null paraType matches nothing and gives null.
     */
    private static ParamType typeOf(String paraType) {
        for (ParamType type : ParamType.values()) {
            if (type.getType().equalsIgnoreCase(paraType)) {
                return type;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, ParamType type, long id, Map<Long, List<DynamicObject>> rowsByPid,
                                  String path, EventType eventType) {
        if (value == null || type == null) {
            return value;
        }
        try {
            switch (type) {
                case String:
                    // Maps and collections are kept as they are. Any other value becomes its text,
                    // so 12 becomes "12".
                    return value instanceof Map || value instanceof Collection ? value : String.valueOf(value);
                case Integer:
                    long l = new BigDecimal(String.valueOf(value).trim()).longValueExact();
                    // Narrows to Integer when the value fits in int: "42" gives Integer 42, while
                    // "3000000000" stays a Long. "1.5" makes longValueExact throw
                    // ArithmeticException, which is reported as not a valid integer.
                    return l == (int) l ? (Object) (int) l : (Object) l;
                case Decimal:
                    return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
                case Boolean:
                    return toBoolean(value);
                case Multilingual:
                    // A non-map value is left as it is.
                    return value instanceof Map ? toMultiLang((Map<String, Object>) value) : value;
                case Struct:
                    // Recurses with this row's id as the parent, so the children are the rows
                    // whose pid is that id. The path carries on for error messages.
                    return value instanceof Map ? getData((Map<String, Object>) value, id, rowsByPid, path, eventType) : value;
                default:
                    // date and datetime stay as their text
                    return value;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("the value of " + path + " is not a valid " + type.getType() + ": " + value, e);
        }
    }

    /**
     * Accepts a Boolean, or after trimming either true/false in any case or 1/0. Anything else,
     * such as "yes", throws NumberFormatException so that convert reports it like a bad number.
     */
    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        throw new NumberFormatException(text);
    }

    /**
     * Keeps only the entries whose key MultiLangString does not flag as invalid, in their order.
     * If none remain, the original map is returned unconverted.
     */
    private static Object toMultiLang(Map<String, Object> value) {
        Map<String, Object> langs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (!MultiLangString.isInvalidKey(String.valueOf(entry.getKey()))) {
                langs.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return langs.isEmpty() ? value : new MultiLangString(langs);
    }
}
