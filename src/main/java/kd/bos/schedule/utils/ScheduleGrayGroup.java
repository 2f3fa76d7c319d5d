package kd.bos.schedule.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobType;
import kd.bos.util.ConfigurationUtil;

/**
 * App groups of the executor servers, and the gray configuration that routes an app's realtime
 * jobs to a group. The leader's ExecutorResourceManager rebuilds grayNodeStatu between init() and
 * endInit(); readers wait for a build in progress.
 * <p>
 * Gray configuration (message of updateGrayConfig, setting schedule.gray.config): a JSON object
 * app id -> group whose executors take that app's jobs. Gray instances (message of
 * updateGrayInstance, setting schedule.gray.instance): a JSON object instance id -> group; this
 * node's entry replaces its own app group.
 */
public class ScheduleGrayGroup {

    private static final Log log = LogFactory.getLog(ScheduleGrayGroup.class);
    private static final String GRAY_CONFIG_KEY = "schedule.gray.config";
    private static final String GRAY_INSTANCE_KEY = "schedule.gray.instance";

    // app id -> groups in which some executor server serves the app; null until first built
    public static volatile Map<String, Set<String>> grayNodeStatu = null;

    private static final ReentrantReadWriteLock buildLock = new ReentrantReadWriteLock();
    private static volatile Map<String, String> appGrayGroups = Collections.emptyMap();
    private static volatile Map<String, String> instanceGroups = Collections.emptyMap();
    private static volatile boolean listening = false;
    private static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);

    private ScheduleGrayGroup() {
    }

    public static void init() {
        // The write lock stays held by this thread until endInit on the same thread; the lock is
        // reentrant, so each init needs its own endInit.
        buildLock.writeLock().lock();
    }

    public static void endInit() {
        // A call from another thread, or with no init before it, does nothing.
        if (buildLock.isWriteLockedByCurrentThread()) {
            buildLock.writeLock().unlock();
        }
    }

    /**
     * Whether a job may be sent to the executors. Only realtime jobs are checked: true when no
     * mapping has been built on this node; otherwise true only when an executor serves the app in
     * the group the job is meant for (the app's gray group, else this node's group; any group when
     * neither is set).
     */
    public static boolean canRemoteDispatch(JobType jobType, String appId) {
        if (jobType != JobType.REALTIME) {
            return true;
        }
        buildLock.readLock().lock();
        try {
            Map<String, Set<String>> mapping = grayNodeStatu;
            // Before the first build nothing is held back.
            if (mapping == null) {
                return true;
            }
            Set<String> groups = appId == null ? null : mapping.get(appId);
            // Once built, an app served in no group, or a null app id, is refused.
            if (groups == null || groups.isEmpty()) {
                return false;
            }
            String group = targetGroup(appId);
            // A blank target group accepts any group that serves the app.
            return StringUtils.isBlank(group) || groups.contains(group);
        } finally {
            buildLock.readLock().unlock();
        }
    }

    private static String targetGroup(String appId) {
        // Order: the app's gray group, then this instance's entry among gray instances, then this
        // node's app group; app1 -> g2 in the gray config wins over the instance entry.
        String grayGroup = appGrayGroups.get(appId);
        if (StringUtils.isNotBlank(grayGroup)) {
            return grayGroup;
        }
        String instanceGroup = instanceGroups.get(Instance.getInstanceId());
        return StringUtils.isNotBlank(instanceGroup) ? instanceGroup : AppGroup.getCurAppGroup();
    }

    /**
     * Follows the two settings while this node leads, starting from their current values.
     */
    public static void startConfigListener() {
        // Observers are registered once per JVM; stopConfigListener only clears listening, so a
        // later start turns them on again without registering twice.
        if (listenerRegistered.compareAndSet(false, true)) {
            ConfigurationUtil.observeChange(GRAY_CONFIG_KEY, (key, value) -> {
                if (listening) {
                    updateGrayConfig(value == null ? null : String.valueOf(value));
                }
            });
            ConfigurationUtil.observeChange(GRAY_INSTANCE_KEY, (key, value) -> {
                if (listening) {
                    updateGrayInstance(value == null ? null : String.valueOf(value));
                }
            });
        }
        // Set before the current values are read, so a change arriving meanwhile is applied as
        // well.
        listening = true;
        // An unset setting keeps the current map; a blank one clears it.
        if (System.getProperty(GRAY_CONFIG_KEY) != null) {
            updateGrayConfig(System.getProperty(GRAY_CONFIG_KEY));
        }
        if (System.getProperty(GRAY_INSTANCE_KEY) != null) {
            updateGrayInstance(System.getProperty(GRAY_INSTANCE_KEY));
        }
    }

    public static void stopConfigListener() {
        listening = false;
    }

    public static void updateGrayConfig(String message) {
        Map<String, String> groups = parseGroups(message);
        if (groups != null) {
            // The whole map is swapped at once, so targetGroup sees the old map or the new one,
            // never a mix.
            appGrayGroups = groups;
            log.info("Schedule***gray config updated:" + groups);
        }
    }

    public static void updateGrayInstance(String message) {
        Map<String, String> groups = parseGroups(message);
        if (groups != null) {
            instanceGroups = groups;
            log.info("Schedule***gray instances updated:" + groups);
        }
    }

    /**
     * The JSON object as key -> group; empty for a blank message, null (after logging) for one
     * that is not a JSON object.
     */
    private static Map<String, String> parseGroups(String message) {
        Map<String, String> groups = new HashMap<>();
        // A blank message gives an empty map, which clears the groups when stored.
        if (StringUtils.isBlank(message)) {
            return groups;
        }
        try {
            Map<?, ?> parsed = SerializationUtils.fromJsonString(message, Map.class);
            for (Map.Entry<?, ?> entry : parsed.entrySet()) {
                // Null values are dropped and both sides turned to text; {"app1":5} gives app1 ->
                // "5".
                if (entry.getValue() != null) {
                    groups.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            return groups;
        } catch (RuntimeException e) {
            // Null keeps the previous map in place.
            log.error("Schedule***gray message is not a JSON object:" + message, e);
            return null;
        }
    }
}
