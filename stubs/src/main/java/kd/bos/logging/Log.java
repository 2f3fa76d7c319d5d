/* Stand-in for the host platform's logger: the log calls the service makes, handed on to slf4j. */
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
