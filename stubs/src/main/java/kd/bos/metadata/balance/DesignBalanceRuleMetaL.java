// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.metadata.DesignMetaL;

/**
 * One language's translated texts of an update rule.
 */
public class DesignBalanceRuleMetaL extends DesignMetaL {
}
