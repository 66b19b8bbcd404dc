package kd.isc.kem.core.script;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Where a script runs, and the helper functions it may call there.
 */
public enum ScriptUsageScene {

    /**
     * The free script of a subscription filter.
     */
    Script;

    /**
     * Helper functions: isEmpty(v) is true for null, undefined, "" and an empty array;
     * notEmpty(v) is its negation.
     */
    public Map<String, Object> extFunctions() {
        Map<String, Object> functions = new HashMap<>(2);
        functions.put("isEmpty", new EmptyFunction(true));
        functions.put("notEmpty", new EmptyFunction(false));
        return functions;
    }

    private static final class EmptyFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final boolean empty;

        EmptyFunction(boolean empty) {
            this.empty = empty;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object v = args.length == 0 ? null : args[0];
            boolean isEmpty = v == null || v instanceof Undefined || Context.toString(v).isEmpty();
            return isEmpty == empty;
        }
    }
}
