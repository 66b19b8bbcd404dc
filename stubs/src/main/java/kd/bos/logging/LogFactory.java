// Stand-in for the host platform's log factory.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log factory: the logs go to the JVM's own logging
 * (java.util.logging).
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JdkLog(Logger.getLogger(type.getName()));
    }

    private static final class JdkLog implements Log {

        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, fill(format, args));
            }
        }

        @Override
        public void warn(String msg) {
            logger.log(Level.WARNING, msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            logger.log(Level.SEVERE, fill(format, args));
        }

        private static String fill(String format, Object... args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }
    }
}
