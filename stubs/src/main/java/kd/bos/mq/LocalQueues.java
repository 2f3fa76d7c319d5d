/* Stand-in for the host platform's MQ server: named in-process queues that senders publish to and consumers take from. */
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class LocalQueues {
    private static final Map<String, BlockingQueue<String>> QUEUES = new ConcurrentHashMap<>();

    private LocalQueues() {
    }

    public static void publish(String queueName, String message) {
        get(queueName).add(message);
    }

    /** The queue of that name, made empty when first named. */
    public static BlockingQueue<String> get(String queueName) {
        return QUEUES.computeIfAbsent(queueName, name -> new LinkedBlockingQueue<>());
    }
}
