// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The column mappings of an update rule.
 */
public class BalanceFieldMapPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BalanceFieldMapItem> balanceFieldMapItems = new ArrayList<>();

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }

    public void setBalanceFieldMapItems(List<BalanceFieldMapItem> balanceFieldMapItems) {
        this.balanceFieldMapItems = balanceFieldMapItems;
    }
}
