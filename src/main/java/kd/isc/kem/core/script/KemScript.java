/*
 * Builds the variables of a subscription script from the event data and the subscription info,
 * then runs the script on Rhino and returns its last value as a Java object. getCtx makes the map
 * that eval takes. eval makes a new context and scope on each call, so no state is shared between
 * runs. toJs turns each variable into a native JavaScript value, descending into maps, collections
 * and arrays. toJava turns the script's result back into a Java value.
 */
package kd.isc.kem.core.script;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.isc.kem.common.model.JsonHashMap;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.Event;
import kd.isc.kem.core.subscribe.model.SubscribeInfo;

/**
 * Evaluates subscription scripts (JavaScript on Rhino, interpreted) over the event data.
 */
public class KemScript {

    /**
     * Variables of a script: each field of the data, "data" (the whole data) and "event" (the event's
     * id, number, data source id and type). Every value is Serializable, so callers may clone the map.
     */
    public static HashMap<String, Object> getCtx(JsonHashMap input, SubscribeInfo info) {
        HashMap<String, Object> ctx = new HashMap<>();
        if (input != null) {
            ctx.putAll(input);
        }
        // This runs after putAll, so the whole data and the event map replace any data fields that
        // are also named "data" or "event".
        ctx.put("data", input);
        HashMap<String, Object> event = new HashMap<>();
        // Without info or its event, "event" is still an empty map, so a script can read
        // event.eventId and get undefined instead of failing on a null.
        if (info != null && info.getEvent() != null) {
            Event ev = info.getEvent();
            event.put("eventId", ev.getEventId());
            event.put("eventNumber", ev.getEventNumber());
            event.put("dataSourceId", ev.getDataSourceId());
            // The enum name is stored, so a script compares the type with a string.
            event.put("eventType", ev.getEventType() == null ? null : ev.getEventType().name());
            event.put("subId", info.getSubId());
            event.put("subNumber", info.getSubNumber());
        }
        ctx.put("event", event);
        return ctx;
    }

    /**
     * Returns the Java value of the script's last expression (Boolean for a condition; null for undefined).
     */
    public static Object eval(String script, HashMap<String, Object> ctx) {
        // The try-with-resources block exits the context even when the script throws, so the
        // thread is not left inside the context.
        try (Context cx = ContextFactory.getGlobal().enterContext()) {
            // Level -1 makes Rhino interpret the script and not compile it to classes.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // The safe standard objects leave out Rhino's Java package bridge, so a script only
            // sees the JavaScript built-ins and the variables put below.
            ScriptableObject scope = cx.initSafeStandardObjects();
            if (ctx != null) {
                for (Map.Entry<String, Object> e : ctx.entrySet()) {
                    // A data field never hides a standard global such as String or Array.
                    if (e.getKey() != null && !ScriptableObject.hasProperty(scope, e.getKey())) {
                        // Each value goes through toJs first, so the script sees JavaScript
                        // objects and arrays, not Java maps and lists.
                        ScriptableObject.putProperty(scope, e.getKey(), toJs(e.getValue(), cx, scope));
                    }
                }
            }
            return toJava(cx.evaluateString(scope, script, "kemScript", 1, null));
        }
    }

    /**
     * Converts recursively: null, strings, booleans and values that are already Scriptable pass
     * through, and containers are rebuilt element by element.
     */
    private static Object toJs(Object value, Context cx, Scriptable scope) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Scriptable) {
            return value;
        }
        if (value instanceof Number) {
            // Big numbers become doubles, so BigDecimal 12.30 arrives as 12.3 and precision beyond
            // a double's is lost; other Number types pass through unchanged.
            return value instanceof BigDecimal || value instanceof BigInteger ? ((Number) value).doubleValue() : value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so a null key becomes the property
                // "null".
                ScriptableObject.putProperty(obj, String.valueOf(e.getKey()), toJs(e.getValue(), cx, scope));
            }
            return obj;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    items.add(toJs(item, cx, scope));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(toJs(Array.get(value, i), cx, scope));
                }
            }
            return cx.newArray(scope, items.toArray());
        }
        if (value instanceof Date) {
            // A Date becomes a JavaScript Date built from its epoch milliseconds.
            return cx.newObject(scope, "Date", new Object[]{(double) ((Date) value).getTime()});
        }
        // Any other object (a MultiLangString, say) reaches the script as its JSON form.
        return toJs(JacksonUtil.convertValue(value, new TypeReference<Object>() { }), cx, scope);
    }

    /**
     * Undefined becomes null, wrapped Java objects are unwrapped, and Rhino strings become
     * java.lang.String. Any other value, such as a Boolean, a Double or a JavaScript object, is
     * returned unchanged.
     */
    private static Object toJava(Object result) {
        if (result == null || result instanceof Undefined) {
            return null;
        }
        if (result instanceof Wrapper) {
            return ((Wrapper) result).unwrap();
        }
        if (result instanceof CharSequence) {
            return result.toString();
        }
        return result;
    }
}
