package kd.isc.kem.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A text in several languages: language code (e.g. "zh_CN", "en_US", "en") -> text. JSON form:
 * the plain map.
 */
public class MultiLangString implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z]{2,3}(_[A-Z]{2})?");

    private final LinkedHashMap<String, Object> values;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public MultiLangString(Map<String, Object> values) {
        this.values = values == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(values);
    }

    /**
     * True when the key is not a language code.
     */
    public static boolean isInvalidKey(String key) {
        return key == null || !LANGUAGE_CODE.matcher(key).matches();
    }

    @JsonValue
    private Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
