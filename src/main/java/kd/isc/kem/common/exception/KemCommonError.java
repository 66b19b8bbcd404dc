package kd.isc.kem.common.exception;

/**
 * Common errors: the code is the constant's name, and the message is the caller's text.
 */
public enum KemCommonError implements KemErrorTemplate {

    CommonError, TooLarge, EventNotExists, NotSubscribed;

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getMessageTemplate() {
        return "{0}";
    }
}
