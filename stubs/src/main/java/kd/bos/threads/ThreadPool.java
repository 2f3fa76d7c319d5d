/* Stand-in for the host platform's thread pool: a fixed pool of named daemon threads that carry the submitter's request context and trace id. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(Math.max(size, 1), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        ThreadPools.Carried carried = ThreadPools.Carried.capture();
        return executor.submit(() -> carried.call(task));
    }

    public void execute(Runnable task) {
        ThreadPools.Carried carried = ThreadPools.Carried.capture();
        executor.execute(() -> carried.run(task));
    }
}
