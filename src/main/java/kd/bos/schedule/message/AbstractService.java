package kd.bos.schedule.message;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Base of the schedule services started by the host: it makes the object factory for the message
 * mode, opens the key-value store, keeps one job pool per message type, and records each started
 * service so that message receivers can reach the one running on this node.
 */
public abstract class AbstractService {

    private static final Log log = LogFactory.getLog(AbstractService.class);
    /**
     * There is one entry per concrete class, so starting a second instance of a class replaces the
     * first.
     */
    private static final Map<Class<?>, AbstractService> startedServices = new ConcurrentHashMap<>();

    public enum RunMode {
        // plans bound to this host only
        Dev,
        Cluster
    }

    /**
     * The field is volatile so that isStarted on other threads sees start and stop without
     * locking.
     */
    protected volatile boolean isStart = false;
    protected ActiveKeyValueStore zkStore;
    protected ObjectFactory objectFactory;
    private final Map<MessageType, SchThreadPoolWrapper> threadPools = new EnumMap<>(MessageType.class);

    public void start() {
        String messageMode = ZkConfig.getMessageMode();
        objectFactory = createObjectFactory(messageMode);
        if (objectFactory != null) {
            // A null factory is tolerated. The service still starts, and getObjectFactory then
            // returns null.
            objectFactory.init();
        } else {
            log.warn("Schedule***{} has no object factory for message mode {}", getClass().getName(), messageMode);
        }
        zkStore = ActiveKeyValueStore.create();
        isStart = true;
        // Registered only after the factory and store are set, so a receiver that finds the
        // service sees both.
        startedServices.put(getClass(), this);
        log.info("Schedule***{} started, message mode {}", getClass().getName(), messageMode);
    }

    public void stop() {
        isStart = false;
        // The two-argument remove leaves the entry alone if another instance of this class has
        // replaced it since.
        startedServices.remove(getClass(), this);
        // An EnumMap is not thread-safe, so every access holds its monitor. The map is cleared, so
        // getThreadPool after stop creates fresh pools.
        synchronized (threadPools) {
            for (SchThreadPoolWrapper pool : threadPools.values()) {
                pool.shutdown();
            }
            threadPools.clear();
        }
        log.info("Schedule***{} stopped", getClass().getName());
    }

    public boolean isStarted() {
        return isStart;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    protected SchThreadPoolWrapper getThreadPool(MessageType messageType) {
        synchronized (threadPools) {
            // At most one pool exists per message type. Its size comes from
            // ZkConfig.getNumOfWorkThread when the pool is first asked for.
            return threadPools.computeIfAbsent(messageType, type -> new SchThreadPoolWrapper(
                    "BOSSchedule-" + getClass().getSimpleName() + "-" + type, ZkConfig.getNumOfWorkThread()));
        }
    }

    public static String getHostIpAddress() {
        return ZkConfig.getHostIpAddress();
    }

    /**
     * The started service of this type on this node, or null.
     */
    public static <T extends AbstractService> T getStartedService(Class<T> type) {
        // This is a linear scan by isInstance. If several services match, map order decides which
        // one is returned.
        for (AbstractService service : startedServices.values()) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    protected abstract ObjectFactory createObjectFactory(String messageMode);
}
