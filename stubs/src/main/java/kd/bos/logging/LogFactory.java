/* Stand-in for the host platform's log factory: gives a Log over the slf4j logger of that name. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Slf4jLog(LoggerFactory.getLogger(type));
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    /** slf4j fills "{}" placeholders and logs a trailing Throwable with its stack trace. */
    private static final class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            logger.debug(format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.info(msg, t);
        }

        @Override
        public void warn(String format, Object... args) {
            logger.warn(format, args);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(Throwable t) {
            logger.error(String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            logger.error(format, args);
        }
    }
}
