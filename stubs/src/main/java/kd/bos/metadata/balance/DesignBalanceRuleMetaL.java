// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.DesignMetaL;

/**
 * One language's translated texts of an update rule: a row of t_bal_updateruledesign_l, FID
 * being the rule's id.
 */
@OrmUtils.Table(BalanceRuleStore.LOCALE_TABLE)
public class DesignBalanceRuleMetaL extends DesignMetaL {

    private String pkId;
    private String id;
    private String name;

    public String getPkId() {
        return pkId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
