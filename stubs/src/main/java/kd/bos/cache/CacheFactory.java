// Stand-in of the platform: only what the balance module calls.
package kd.bos.cache;

/**
 * Hands out the shared caches.
 */
public abstract class CacheFactory {

    public static CacheFactory getCommonCacheFactory() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * The cache shared by every node for one region.
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);
}
