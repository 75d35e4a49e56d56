// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Shared versions of balance models and of the update rules of an entity (bill or balance
 * model), per account. Callers compare them with the versions their local objects were built
 * against; a new version makes them rebuild.
 */
public class BalanceRuleCacheUtils {

    private static final Map<String, Long> BAL_VERSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Long> RULE_VERSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_VERSION = new AtomicLong();

    public static Long getBalTBVersion(String balanceNumber) {
        return BAL_VERSIONS.get(key(balanceNumber));
    }

    public static Long updateBalVersion(String balanceNumber) {
        Long version = nextVersion();
        BAL_VERSIONS.put(key(balanceNumber), version);
        return version;
    }

    public static Long getRuleVersion(String entityNumber) {
        return RULE_VERSIONS.get(key(entityNumber));
    }

    public static Long updateRuleVersion(String entityNumber) {
        Long version = nextVersion();
        RULE_VERSIONS.put(key(entityNumber), version);
        return version;
    }

    private static String key(String name) {
        return CacheKeyUtil.getAcctId() + name;
    }

    /**
     * Versions only grow, and a new one is never equal to an earlier one.
     */
    private static Long nextVersion() {
        long now = System.currentTimeMillis();
        return LAST_VERSION.updateAndGet(last -> Math.max(last + 1, now));
    }
}
