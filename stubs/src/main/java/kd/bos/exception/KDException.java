/* Stand-in for the host platform's exception: an unchecked exception carrying an error code and its arguments. */
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    /** The message is the code's message formatted with args; the first Throwable among args becomes the cause. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), firstThrowable(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0 || !message.contains("%s")) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }

    private static Throwable firstThrowable(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }
}
