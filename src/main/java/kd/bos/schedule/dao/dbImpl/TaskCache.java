package kd.bos.schedule.dao.dbImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This node's record of tasks asked to stop, read by the executors when the distributed cache has
 * no stop flag for a task. A flag is forgotten after a while (setting), so the record stays small.
 */
public class TaskCache {

    /** Setting: seconds a stop flag is kept. */
    private static final String EXPIRE_SETTING = "schedule.taskcache.stop.expire";
    /**
     * 24 * 60 * 60 = 86,400 seconds, which is one day.
     */
    private static final int DEFAULT_EXPIRE_SECONDS = 24 * 60 * 60;

    /** Task id -> time (epoch ms) the stop was asked. */
    private static final Map<String, Long> STOPPED = new ConcurrentHashMap<>();

    private TaskCache() {
    }

    /**
     * Whether the task was asked to stop (and the flag has not expired).
     */
    public static boolean getStopStatus(String taskId) {
        if (taskId == null) {
            return false;
        }
        Long time = STOPPED.get(taskId);
        if (time == null) {
            return false;
        }
        if (isExpired(time, System.currentTimeMillis())) {
            // The two-argument remove drops the entry only if it still holds this time. A stop
            // that another thread asked again in the meantime is kept.
            STOPPED.remove(taskId, time);
            return false;
        }
        return true;
    }

    /**
     * Records that the task is asked to stop; expired flags are dropped at the same time.
     */
    public static void setStopStatus(String taskId) {
        if (taskId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Every set sweeps the whole map, so it holds only flags younger than the expiry. A read
        // removes only the entry it looks at.
        for (Iterator<Map.Entry<String, Long>> it = STOPPED.entrySet().iterator(); it.hasNext(); ) {
            if (isExpired(it.next().getValue(), now)) {
                it.remove();
            }
        }
        STOPPED.put(taskId, now);
    }

    private static boolean isExpired(long time, long now) {
        // The setting is read on each call. Multiplying by 1000L keeps the product a long; the
        // default gives 86,400 * 1000 = 86,400,000 ms. An age exactly at the limit is not yet
        // expired.
        return now - time > Integer.getInteger(EXPIRE_SETTING, DEFAULT_EXPIRE_SECONDS) * 1000L;
    }
}
