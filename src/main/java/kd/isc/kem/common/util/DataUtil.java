package kd.isc.kem.common.util;

public final class DataUtil {

    private DataUtil() {
    }

    public static boolean isLong(String text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value as an int: 0 for null or blank text, a number's int value, else the parsed text.
     *
     * @throws NumberFormatException when the text is not an integer
     */
    public static int i(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * The value as text; null stays null.
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }
}
