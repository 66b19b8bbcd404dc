// Stand-in for the host platform's DataSet row; column names are matched without regard to case.
package kd.bos.algo;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
