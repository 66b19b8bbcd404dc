/*
 * Guard checks that all reduce to isTrue, which throws KemException with CommonError and the
 * caller's message when the condition is false.
 */
package kd.isc.kem.common.util;

import java.util.Map;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Checks that throw KemException (CommonError) with the given message when they fail.
 */
public final class KemAssert {

    private KemAssert() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KemException(KemCommonError.CommonError, message);
        }
    }

    public static void notNull(Object value, String message) {
        isTrue(value != null, message);
    }

    public static void notBlank(String text, String message) {
        // Blank means null, empty or only whitespace, so "  " fails.
        isTrue(!StringUtil.isBlank(text), message);
    }

    public static void hasText(String text, String message) {
        // The same check as notBlank.
        notBlank(text, message);
    }

    public static void notEmpty(Map<?, ?> map, String message) {
        // A null map fails as well as an empty one.
        isTrue(!CollectionUtil.isEmpty(map), message);
    }
}
