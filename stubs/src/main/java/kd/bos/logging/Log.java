// Stand-in for the host platform's logger.
package kd.bos.logging;

/**
 * Stand-in for the host platform's logger. Messages may hold "{}" placeholders, filled in order
 * with the arguments.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
