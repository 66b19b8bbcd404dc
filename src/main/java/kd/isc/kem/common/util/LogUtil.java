package kd.isc.kem.common.util;

import kd.bos.logging.Log;

public final class LogUtil {

    private LogUtil() {
    }

    /**
     * Logs at info level; "{}" placeholders of the format are filled with the arguments.
     */
    public static void info(Log log, String format, Object... args) {
        log.info(format, args);
    }
}
