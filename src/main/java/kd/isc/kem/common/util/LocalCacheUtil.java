package kd.isc.kem.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache in this JVM: per cache type, a map of key -> value.
 */
public final class LocalCacheUtil {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private LocalCacheUtil() {
    }

    public static Object getCacheByKey(String cacheType, String key) {
        Map<String, Object> cache = CACHES.get(cacheType);
        return cache == null ? null : cache.get(key);
    }

    /**
     * Stores the value under the key; a null value removes the key.
     */
    public static void setCacheByKey(String cacheType, String key, Object value) {
        Map<String, Object> cache = CACHES.computeIfAbsent(cacheType, type -> new ConcurrentHashMap<>());
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    public static void clear(String cacheType) {
        CACHES.remove(cacheType);
    }
}
