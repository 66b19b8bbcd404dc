/*
 * Checks that RetryType.retry rejects the unknown code 99 with a KemException, even though its
 * other two arguments are null.
 */
package kd.isc.kem.core.subscribe.handler;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.isc.kem.common.exception.KemException;

class RetryTypeTest {

    @Test
    void anUnknownRetryCodeIsAnError() {
        assertThrows(KemException.class, () -> RetryType.retry(99, null, null));
    }
}
