package kd.isc.kem.common.exception;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The message of the exception, else the first message found along its causes, else the
     * exception's class name; null for null.
     */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        Throwable t = e;
        for (int depth = 0; t != null && depth < 20; depth++) {
            String message = t.getMessage();
            if (message != null && !message.trim().isEmpty()) {
                return message;
            }
            t = t.getCause() == t ? null : t.getCause();
        }
        return e.getClass().getName();
    }

    /**
     * Like getMessage, prefixed with the exception's class name.
     */
    public static String getMessage2(Throwable e) {
        if (e == null) {
            return null;
        }
        return e.getClass().getName() + ": " + getMessage(e);
    }
}
