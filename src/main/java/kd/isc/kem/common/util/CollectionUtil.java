/*
 * Emptiness checks that treat null the same as an empty collection or map.
 */
package kd.isc.kem.common.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * False for null, since null counts as empty.
     */
    public static boolean notEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
