/*
 * Node log outcomes, each stored by its int code: 1 success, 2 fail.
 */
package kd.isc.kem.common.constants;

public enum NodeLogStatus {

    Success(1), Fail(2);

    private final int code;

    NodeLogStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
