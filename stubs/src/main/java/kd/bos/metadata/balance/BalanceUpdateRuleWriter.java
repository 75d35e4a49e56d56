// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.Map;

/**
 * Stores update rules.
 */
public class BalanceUpdateRuleWriter {

    /**
     * The result holds "success" (Boolean) and, on failure, "message".
     */
    public static Map<String, Object> save(BalanceUpdateRuleMetadata metadata) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
