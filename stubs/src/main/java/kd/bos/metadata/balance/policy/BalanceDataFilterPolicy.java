// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * Which source bill rows an update rule takes.
 */
public class BalanceDataFilterPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private BalanceCondition balanceCondition;

    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }

    public void setBalanceCondition(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }
}
