/*
 * Builds per-account cache keys for a balance name. The filter and add hooks accept a key map and
 * an old-key set but change neither.
 */
package kd.bos.bal.business.core;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;

class KeyColCache {
    
    private final static long WARN_LIMIT = 100;

    static String buildCacheKey(String balName) {
        // For account id A and name x the key is "A_x", so one balance name gives a distinct key
        // per account.
        return RequestContext.getOrCreate().getAccountId() + "_" + balName;
    }
    
    // no-op
    static void filterByCache(String cacheKey, Map<String, Key> keyMap, Set<String> oldKeys) {
    }

    // no-op
    static void addCache(String cacheKey, Map<String, Key> keyMap, Set<String> oldKeys) {
    }
}
