/*
 * Main log outcomes, each stored by its int code from 0 to 4.
 */
package kd.isc.kem.common.constants;

public enum LogStatus {

    Prepare(0), Success(1), Partial_Success(2), Fail(3), Ignore(4);

    private final int code;

    LogStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
