package kd.isc.kem.common.constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * Types of event data fields. Inside this enum the constant names String, Integer, Boolean and
 * Date hide the java.lang/java.util classes in expressions, so the code below names those
 * classes in full.
 */
public enum ParamType {

    String("string"),
    Integer("integer"),
    Decimal("decimal"),
    Boolean("boolean"),
    Date("date"),
    DateTime("datetime"),
    Multilingual("multilingual"),
    Struct("struct");

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final java.lang.String type;

    ParamType(java.lang.String type) {
        this.type = type;
    }

    public java.lang.String getType() {
        return type;
    }

    /**
     * The type whose text equals the given one, ignoring case; String when none does.
     */
    public static ParamType getParamType(java.lang.String paratype) {
        for (ParamType paramType : values()) {
            if (paramType.type.equalsIgnoreCase(paratype)) {
                return paramType;
            }
        }
        return String;
    }

    /**
     * A plain example value of this type, or a list holding one such value when multi-valued.
     */
    public Object getExample(boolean isMultiValue) {
        Object example = getExample();
        if (!isMultiValue) {
            return example;
        }
        List<Object> list = new ArrayList<>(1);
        list.add(example);
        return list;
    }

    private Object getExample() {
        switch (this) {
            case Integer:
                return 1;
            case Decimal:
                return new BigDecimal("1.00");
            case Boolean:
                return true;
            case Date:
                return "2024-01-01";
            case DateTime:
                return "2024-01-01 00:00:00";
            case Multilingual:
                Map<java.lang.String, Object> text = new LinkedHashMap<>(2);
                text.put("zh_CN", "示例");
                text.put("en_US", "example");
                return text;
            case Struct:
                return new HashMap<java.lang.String, Object>(0);
            default:
                return "string";
        }
    }

    /**
     * Checks that the JSON text is a value of this type (an array of such values when
     * multi-valued). Numbers, booleans and dates may also come as text.
     *
     * @throws KemException (CommonError) naming the item when the value does not fit
     */
    public void validator(java.lang.String itemName, java.lang.String json, boolean isMultiValue) {
        JsonNode node;
        try {
            node = JacksonUtil.readTree(json);
        } catch (RuntimeException e) {
            throw new KemException(e, KemCommonError.CommonError, itemName + ": the value is not valid JSON: " + json);
        }
        if (isMultiValue) {
            if (node == null || !node.isArray()) {
                throw notFit(itemName, "a list of " + type, json);
            }
            for (JsonNode element : node) {
                if (!fits(element)) {
                    throw notFit(itemName, "a list of " + type, json);
                }
            }
        } else if (node == null || !fits(node)) {
            throw notFit(itemName, type, json);
        }
    }

    private KemException notFit(java.lang.String itemName, java.lang.String expected, java.lang.String json) {
        return new KemException(KemCommonError.CommonError, itemName + ": the value " + json + " is not " + expected);
    }

    private boolean fits(JsonNode node) {
        if (this == Multilingual || this == Struct) {
            return node.isObject();
        }
        if (node.isNumber()) {
            return this == Decimal || this == Integer && node.isIntegralNumber();
        }
        if (node.isBoolean()) {
            return this == Boolean;
        }
        if (!node.isTextual()) {
            return false;
        }
        java.lang.String text = node.asText().trim();
        try {
            switch (this) {
                case Integer:
                    new BigInteger(text);
                    return true;
                case Decimal:
                    new BigDecimal(text);
                    return true;
                case Boolean:
                    return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
                case Date:
                    LocalDate.parse(text);
                    return true;
                case DateTime:
                    if (text.indexOf('T') > 0) {
                        LocalDateTime.parse(text);
                    } else {
                        LocalDateTime.parse(text, DATE_TIME);
                    }
                    return true;
                default:
                    return true;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }
}
