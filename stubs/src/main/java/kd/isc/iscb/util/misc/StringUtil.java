// Stand-in for the integration platform's string utilities.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    /** null stays null; longer text is cut to its first maxLength characters. */
    public static String trim(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    /**
     * The throwable's message; when it has none, the first message down its cause chain, else the
     * class name of the throwable. null gives null.
     */
    public static String getMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable cur = t;
        for (int depth = 0; cur != null && depth < 20; depth++, cur = cur.getCause()) {
            if (cur.getMessage() != null && !cur.getMessage().isEmpty()) {
                return cur.getMessage();
            }
        }
        return t.getClass().getName();
    }

    /** The full stack trace text, causes included. */
    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
