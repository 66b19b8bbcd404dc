package kd.isc.kem.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A String-keyed map of JSON-like data (event data). Jackson reads and writes it as a plain
 * JSON object.
 */
public class JsonHashMap extends HashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    public JsonHashMap() {
        super();
    }

    public JsonHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public JsonHashMap(Map<String, Object> map) {
        super(map);
    }

    /**
     * The value as text (String.valueOf), or null when absent.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
