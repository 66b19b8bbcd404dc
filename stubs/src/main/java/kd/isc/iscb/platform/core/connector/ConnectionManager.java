// Stand-in for the integration platform's connection manager: a per-thread stack of "resource licence" flags.
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;

public class ConnectionManager {

    private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = new ThreadLocal<>();

    public static void pushResLicense(boolean force) {
        Deque<Boolean> stack = RES_LICENSE.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            RES_LICENSE.set(stack);
        }
        stack.push(force);
    }

    /** Removes and returns the top flag; null when the stack is empty. */
    public static Boolean popResLicense() {
        Deque<Boolean> stack = RES_LICENSE.get();
        if (stack == null) {
            return null;
        }
        Boolean top = stack.poll();
        if (stack.isEmpty()) {
            RES_LICENSE.remove();
        }
        return top;
    }
}
