// Stand-in for the host platform's configuration centre: settings are system properties, which the stand-in never changes on its own.
package kd.bos.util;

import java.util.function.BiConsumer;

public class ConfigurationUtil {

    /** Registers a listener for changes of the setting key: the stand-in makes none, so it is never called. */
    public static void observeChange(String key, BiConsumer<String, String> listener) {
    }
}
