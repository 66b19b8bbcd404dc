/*
 * Retry policy of a subscription, kept as its int code.
 */
package kd.isc.kem.common.constants;

public enum Retry {

    NO_RETRY(0), RETRIES_3(1);

    private final int code;

    Retry(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
