/*
 * Null-tolerant string checks, plus a substring that clamps its bounds instead of throwing.
 */
package kd.isc.kem.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Like String.substring with start and end clamped to the text; null stays null.
     */
    public static String substring(String text, int start, int end) {
        if (text == null) {
            return null;
        }
        // Example: substring("abc", -2, 10) clamps start to 0 and end to 3, giving "abc"; an end
        // before the start makes to equal from, giving "".
        int from = Math.max(0, Math.min(start, text.length()));
        int to = Math.max(from, Math.min(end, text.length()));
        return text.substring(from, to);
    }
}
