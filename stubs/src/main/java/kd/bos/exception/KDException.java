// Stand-in for the host platform's business exception.
package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the host platform's unchecked business exception. Its message is the error
 * code's template formatted with the arguments ({0}, {1}, ...).
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null || errorCode.getMessage() == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return errorCode.getMessage();
        }
        return MessageFormat.format(errorCode.getMessage().replace("'", "''"), args);
    }
}
