/* Stand-in for the host platform's cache factory: one in-process "distributed" cache and local caches per account and region. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache distributeCache = new MemoryDistributeCache();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** One process-wide cache whatever the region and policy: a single process has no other cache node. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCache;
    }

    /** The cache of that account and region, made with config when first asked for. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache(config));
    }

    private static final class MemoryDistributeCache implements DistributeSessionlessCache {
        private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

        @Override
        public Object get(String type, String key) {
            Map<String, String> values = types.get(type);
            return values == null ? null : values.get(key);
        }

        @Override
        public void put(String type, String key, String value) {
            if (value == null) {
                remove(type, key);
                return;
            }
            types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
        }

        @Override
        public void remove(String type, String key) {
            Map<String, String> values = types.get(type);
            if (values != null) {
                values.remove(key);
            }
        }
    }
}
