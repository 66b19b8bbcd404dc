// Stand-in for the host open API's string utilities.
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
