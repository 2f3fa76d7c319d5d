/*
 * Wraps a fixed-size executor whose daemon threads are named after the pool with a running number,
 * such as name-1, name-2 and so on.
 */
package kd.bos.schedule.message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of daemon threads named after the pool.
 */
public class SchThreadPoolWrapper {

    private final ExecutorService pool;

    public SchThreadPoolWrapper(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        // A size of zero or less still gives one thread. Daemon threads do not keep the JVM alive.
        this.pool = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread thread = new Thread(r, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void shutdown() {
        pool.shutdown();
    }
}
