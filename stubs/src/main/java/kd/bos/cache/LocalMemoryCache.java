/* Stand-in for the host platform's local memory cache: entries that expire after the configured timeout. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config.getTimeout() * 1000L;
        int max = config.getMaxItemSize();
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return max > 0 && size() > max;
            }
        };
    }

    /** The value, or null when absent or expired. */
    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.remove(key);
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
    }
}
