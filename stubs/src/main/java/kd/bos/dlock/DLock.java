/* Stand-in for the host platform's distributed lock: an in-process map from key to the DLock holding it. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** True when the lock is free and now taken by this instance, or this instance holds it already. */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    /** Frees the lock if this instance holds it. */
    public void unlock() {
        HOLDERS.remove(key, this);
    }

    /** Frees the lock whoever holds it. */
    public static void forceUnlock(String key) {
        HOLDERS.remove(key);
    }
}
