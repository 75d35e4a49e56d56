// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys.
 */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /**
     * The current account's id, so that keys of different accounts do not meet.
     */
    public static String getAcctId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
