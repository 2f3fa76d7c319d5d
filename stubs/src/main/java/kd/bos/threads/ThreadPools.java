/* Stand-in for the host platform's thread pools: one-off named daemon threads and fixed pools, carrying the caller's request context and trace id. */
package kd.bos.threads;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;

public final class ThreadPools {

    private ThreadPools() {
    }

    /** Runs task once on a new daemon thread named name. */
    public static void executeOnce(String name, Runnable task) {
        Carried carried = Carried.capture();
        Thread t = new Thread(() -> carried.run(task), name);
        t.setDaemon(true);
        t.start();
    }

    /** As executeOnce(name, task); every app runs in this process, so appId does not choose a pool. */
    public static void executeOnce(String name, Runnable task, String appId) {
        executeOnce(name, task);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    /** The submitting thread's request context and trace id, bound on the thread that runs the task. */
    static final class Carried {
        private final RequestContext rc;
        private final String traceId;

        private Carried(RequestContext rc, String traceId) {
            this.rc = rc;
            this.traceId = traceId;
        }

        static Carried capture() {
            return new Carried(RequestContext.get(), TraceIdUtil.getCurrentTraceIdString());
        }

        <T> T call(Callable<T> task) throws Exception {
            RequestContext.set(rc);
            TraceIdUtil.setCurrentTraceId(traceId);
            try {
                return task.call();
            } finally {
                ThreadLifeCycleManager.end();
            }
        }

        void run(Runnable task) {
            RequestContext.set(rc);
            TraceIdUtil.setCurrentTraceId(traceId);
            try {
                task.run();
            } finally {
                ThreadLifeCycleManager.end();
            }
        }
    }
}
