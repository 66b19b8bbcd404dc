// Stand-in for the host platform's value converter, also used by the DynamicObject getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * Converts to Boolean, Long, Integer, String or Date; any other type is a cast. A null gives
     * false or 0 for Boolean and numbers, null otherwise. A DynamicObject converts as its id. The
     * flag is not used by the stand-in.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean flag) {
        Object v = value instanceof DynamicObject && type != DynamicObject.class ? ((DynamicObject) value).get("id") : value;
        Object result;
        if (type == Boolean.class) {
            result = toBoolean(v);
        } else if (type == Long.class) {
            result = toLong(v);
        } else if (type == Integer.class) {
            result = (int) toLong(v);
        } else if (type == String.class) {
            result = v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        } else if (type == Date.class && v instanceof Number) {
            result = new Date(((Number) v).longValue());
        } else {
            return type.cast(v);
        }
        return (T) result;
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
