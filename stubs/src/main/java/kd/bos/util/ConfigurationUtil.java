// Stand-in for the host platform's configuration centre: settings are system properties, and listeners are told of changes.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();

    /** Registers a listener (key, new value) for changes of the setting key. */
    public static void observeChange(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Host side: sets the system property key (null removes it) and tells the key's listeners. */
    public static void change(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<BiConsumer<String, String>> listeners = LISTENERS.get(key);
        if (listeners != null) {
            for (BiConsumer<String, String> listener : listeners) {
                listener.accept(key, value);
            }
        }
    }
}
