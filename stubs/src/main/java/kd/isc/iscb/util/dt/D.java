// Stand-in for the integration platform's value conversions (s = string, x = boolean, i = int).
package kd.isc.iscb.util.dt;

public class D {

    /** null stays null; anything else is its toString(). */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /** Boolean as is; a number is true when not 0; text is true when "true" (any case) or "1"; else false. */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** null and blank text give 0; a number gives its int value; other values are parsed from their text. */
    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
