/* Stand-in for the host platform's thread life cycle: a unit of work starts and ends with no request, operation or trace context left on the thread. */
package kd.bos.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.trace.util.TraceIdUtil;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    /** Clears what an earlier unit of work left on this (possibly reused) thread. */
    public static void start() {
        clear();
    }

    /** Clears what this unit of work set on the thread. */
    public static void end() {
        clear();
    }

    /** r run as one unit of work. */
    public static Runnable wrapRunnable(Runnable r) {
        return () -> {
            start();
            try {
                r.run();
            } finally {
                end();
            }
        };
    }

    private static void clear() {
        RequestContext.set(null);
        OperationContext.set(null);
        TraceIdUtil.setCurrentTraceId(null);
    }
}
