// Stand-in for the integration platform's script SQL runtime: the current thread's runtime.
package kd.isc.iscb.util.script.feature.sql;

public class SqlRuntime {

    private static final ThreadLocal<SqlRuntime> CURRENT = new ThreadLocal<>();

    /** Makes runtime current on this thread; null clears it. */
    public static void setCurrent(SqlRuntime runtime) {
        if (runtime == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(runtime);
        }
    }
}
