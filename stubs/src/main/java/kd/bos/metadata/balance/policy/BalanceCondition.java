// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import kd.bos.entity.botp.CRCondition;

/**
 * The data filter of an update rule, as the condition editor returns it.
 */
public class BalanceCondition extends CRCondition {

    private static final long serialVersionUID = 1L;
}
