// Stand-in for the host open API's call context: the raw input parameter (request body) of the current thread's call.
package kd.bos.openapi.kcf.context;

public class OpenApiContext {

    private static final ThreadLocal<String> INPUT = new ThreadLocal<>();

    public static String getInputParameter() {
        return INPUT.get();
    }

    /** Set by the host before the call; null clears it. */
    public static void setInputParameter(String inputParameter) {
        if (inputParameter == null) {
            INPUT.remove();
        } else {
            INPUT.set(inputParameter);
        }
    }
}
