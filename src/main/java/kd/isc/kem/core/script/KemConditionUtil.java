/*
 * Turns one filter condition (field path, operator, value) into a JavaScript boolean expression
 * over a variable named data. The field becomes a null-tolerant property chain, and the value
 * becomes a number, boolean or quoted string literal. For eq and ne, the field's actual value in
 * ctx decides whether a numeric-looking value stays text. Unknown operators and blank names throw
 * KemException.
 */
package kd.isc.kem.core.script;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.exception.KemCoreError;

/**
 * Builds the JavaScript boolean expression of one filter condition over the variable "data".
 */
public class KemConditionUtil {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * paraName is a dot path in the data (e.g. "order.amount"); a missing step gives undefined, not an
     * error. A numeric paraValue is compared as a number, other text as a string; for eq/ne against a
     * text field (looked up in ctx, unless isPreview) it stays text, and against a boolean field
     * "true"/"false" are booleans.
     */
    public static String genScript(String paraName, String condType, String paraValue, boolean isPreview,
                                    HashMap<String, Object> ctx) {
        if (paraName == null || paraName.trim().isEmpty()) {
            throw new KemException(KemCoreError.ScriptError, "condition has no parameter name");
        }
        String left = accessor(paraName.trim());
        // Operator names are matched after trimming and lowercasing, so " GT " works. A null
        // operator becomes "" and falls through to the error.
        String type = condType == null ? "" : condType.trim().toLowerCase();
        // In preview nothing is looked up, so actual is null and no value is kept as text or read
        // as a boolean on its account.
        Object actual = isPreview ? null : lookup(ctx, paraName.trim());
        switch (type) {
            case "eq":
                return "(" + left + " == " + literal(paraValue, actual, true) + ")";
            case "ne":
                return "(" + left + " != " + literal(paraValue, actual, true) + ")";
            case "gt":
                return compare(left, ">", paraValue, actual);
            case "lt":
                return compare(left, "<", paraValue, actual);
            case "ge":
                return compare(left, ">=", paraValue, actual);
            case "le":
                return compare(left, "<=", paraValue, actual);
            case "contains":
                // A null value searches for the empty string, which any non-null text contains.
                String v = quote(paraValue == null ? "" : paraValue);
                // An array matches when an element's text equals the value exactly. Any other
                // value matches on a substring of its text, so "abc" contains "b". A missing field
                // gives false.
                return "(" + left + " != null && (Array.isArray(" + left + ") ? " + left
                        + ".some(function (e) { return String(e) == " + v + "; }) : String(" + left + ").indexOf(" + v + ") >= 0))";
            case "empty":
                return empty(left);
            case "notempty":
                return "!" + empty(left);
            default:
                throw new KemException(KemCoreError.ScriptError, "condition type “" + condType + "” is not supported");
        }
    }

    private static String compare(String left, String op, String paraValue, Object actual) {
        // The null guard makes a missing or null field false for every ordering operator, instead
        // of JavaScript comparing null as 0.
        return "(" + left + " != null && " + left + " " + op + " " + literal(paraValue, actual, false) + ")";
    }

    private static String empty(String left) {
        // Null, undefined and the empty string count as empty. 0 and false do not, because their
        // text is "0" and "false".
        return "(" + left + " == null || String(" + left + ") == \"\")";
    }

    /**
     * data path "a.b" -> ((data || {})["a"] || {})["b"]
     */
    private static String accessor(String path) {
        String expr = "data";
        for (String step : path.split("\\.")) {
            // Each step is quoted as a string key, so a step such as "x y" is still a valid index.
            expr = "(" + expr + " || {})[" + quote(step) + "]";
        }
        return expr;
    }

    private static Object lookup(Map<String, Object> ctx, String path) {
        Object value = ctx == null ? null : ctx.get("data");
        for (String step : path.split("\\.")) {
            // Stops at the first step that is not a map, so a.b over a list or scalar gives null.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(step);
        }
        return value;
    }

    private static String literal(String value, Object actual, boolean equality) {
        if (value == null) {
            return "null";
        }
        String v = value.trim();
        // A value is emitted bare only for a known boolean field and only as lower-case true or
        // false, so "True" stays a string.
        if (actual instanceof Boolean && ("true".equals(v) || "false".equals(v))) {
            return v;
        }
        // For eq against an actual "007", the value "007" stays the string "007". Against an
        // actual 7, or with no ctx, it becomes the number 7, and "1.50" becomes 1.50.
        if (NUMBER.matcher(v).matches() && !(equality && actual instanceof String)) {
            // BigDecimal drops leading zeros, which JavaScript would read as octal.
            return new BigDecimal(v).toPlainString();
        }
        // Non-numeric text is quoted untrimmed, so surrounding spaces stay part of the comparison.
        return quote(value);
    }

    /**
     * A double-quoted JavaScript string literal.
     */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters, DEL and the line and paragraph separators are
                    // written as four-hex-digit unicode escapes. Older JavaScript engines reject
                    // the two separators inside a string literal.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
