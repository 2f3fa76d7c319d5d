/* Stand-in for the host platform's MQ broadcast: a call delivered to every node; in one process only this node exists. */
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class BroadcastService {
    private static final Log log = LogFactory.getLog(BroadcastService.class);
    /** Delivers in order on a thread of its own, as a message from the MQ would arrive. */
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BroadcastService-delivery");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong UNDELIVERED = new AtomicLong();

    private BroadcastService() {
    }

    /** To every node but this one: a single process has none, so the call is only logged. */
    public static void broadcastMessage(String className, String methodName, Object[] args) {
        log.info("Schedule***broadcast {}.{} reaches no other node in this process ({} so far)",
                className, methodName, UNDELIVERED.incrementAndGet());
    }

    /** To the other nodes serving appId: a single process has none, so the call is only logged. */
    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] args) {
        log.info("Schedule***broadcast {}.{} for app {} reaches no other node in this process ({} so far)",
                className, methodName, appId, UNDELIVERED.incrementAndGet());
    }

    /** To every node including this one: here, a new className instance gets methodName(args). */
    public static void broadcastMessageContainSelf(String className, String methodName, Object[] args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        DELIVERY.execute(() -> {
            try {
                Object receiver = TypesContainer.createInstance(className);
                findMethod(receiver.getClass(), methodName, callArgs.length).invoke(receiver, callArgs);
            } catch (InvocationTargetException e) {
                log.error("Schedule***broadcast receiver " + className + "." + methodName + " failed", e.getCause());
            } catch (Exception e) {
                log.error("Schedule***broadcast to " + className + "." + methodName + " not delivered", e);
            }
        });
    }

    private static Method findMethod(Class<?> type, String name, int paramCount) throws NoSuchMethodException {
        return Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == paramCount)
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(type.getName() + "." + name + " with " + paramCount + " parameters"));
    }
}
