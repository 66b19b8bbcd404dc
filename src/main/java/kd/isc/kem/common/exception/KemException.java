/*
 * Adapts the module's error templates to the host's KDException. Each constructor builds an
 * ErrorCode from the template's code and message template, then passes a message or arguments on
 * to the matching KDException constructor.
 */
package kd.isc.kem.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The module's unchecked exception. Its error code carries the template's code and message
 * template; its message is the template filled with the arguments.
 */
public class KemException extends KDException {

    private static final long serialVersionUID = 1L;

    public KemException(KemErrorTemplate template, String message) {
        super(toErrorCode(template), message);
    }

    public KemException(KemErrorTemplate template, Object... args) {
        super(toErrorCode(template), args);
    }

    public KemException(Throwable cause, KemErrorTemplate template, Object... args) {
        super(cause, toErrorCode(template), args);
    }

    public KemException(Throwable cause, KemErrorTemplate template, String message) {
        super(cause, toErrorCode(template), message);
    }

    public KemException(Throwable cause, String code, String message) {
        // A raw code gets the template "{0}", so the message fills it unchanged.
        super(cause, new ErrorCode(code, "{0}"), message);
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwEx(Throwable cause, KemErrorTemplate template, String message) {
        throw new KemException(cause, template, message);
    }

    private static ErrorCode toErrorCode(KemErrorTemplate template) {
        // A null template gives a null ErrorCode rather than failing here.
        return template == null ? null : new ErrorCode(template.getCode(), template.getMessageTemplate());
    }
}
