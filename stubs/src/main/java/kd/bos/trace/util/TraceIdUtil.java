/* Stand-in for the host platform's trace ids: a trace id bound to the current thread. */
package kd.bos.trace.util;

import java.util.UUID;

public final class TraceIdUtil {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private TraceIdUtil() {
    }

    /** This thread's trace id, or null. */
    public static String getCurrentTraceIdString() {
        return CURRENT.get();
    }

    /** Binds traceId to this thread; null unbinds. */
    public static void setCurrentTraceId(String traceId) {
        if (traceId == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(traceId);
        }
    }

    /** Binds a new trace id to this thread. */
    public static void createTraceId() {
        CURRENT.set(UUID.randomUUID().toString().replace("-", ""));
    }
}
