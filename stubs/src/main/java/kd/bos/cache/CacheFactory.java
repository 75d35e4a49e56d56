// Stand-in of the platform: only what the balance module calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the shared caches. The stand-in is one process, so "shared by every node" is a map
 * in memory.
 */
public abstract class CacheFactory {
    private static final CacheFactory COMMON = new MemoryCacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The cache shared by every node for one region.
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    private static final class MemoryCacheFactory extends CacheFactory {
        private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return regions.computeIfAbsent(region, r -> new MemoryCache());
        }
    }

    /** Values with the time they expire at. */
    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            Object[] entry = values.get(key);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] <= System.currentTimeMillis()) {
                values.remove(key, entry);
                return null;
            }
            return entry[0];
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }
    }
}
