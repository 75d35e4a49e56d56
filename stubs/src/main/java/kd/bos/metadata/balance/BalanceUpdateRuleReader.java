// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.util.List;

/**
 * Reads stored update rules.
 */
public class BalanceUpdateRuleReader {

    public BalanceUpdateRuleMetadata loadMeta(String id, boolean isRuntime) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public BalanceUpdateRuleMetadata loadMeta(String id, boolean isRuntime, boolean checkExt) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public boolean hadExtRules(String id) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static BalanceUpdateRuleElement loadRules(String id) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static List<BalanceUpdateRuleElement> loadRulesBySrcBill(String billNumber) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static List<BalanceUpdateRuleElement> loadRulesByBalance(String balanceNumber) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
