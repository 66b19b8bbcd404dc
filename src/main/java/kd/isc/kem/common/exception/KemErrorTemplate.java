package kd.isc.kem.common.exception;

/**
 * An error: its code and its message template ({0}, {1}, ... filled with the arguments).
 */
public interface KemErrorTemplate {

    String getCode();

    String getMessageTemplate();
}
