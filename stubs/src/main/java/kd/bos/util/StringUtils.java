// Stand-in for the host platform's string utilities.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
