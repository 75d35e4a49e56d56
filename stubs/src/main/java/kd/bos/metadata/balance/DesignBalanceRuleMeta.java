// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import kd.bos.dataentity.utils.OrmUtils;

/**
 * The stored design row of an update rule (t_bal_updateruledesign) with the rule body as JSON.
 */
@OrmUtils.Table(BalanceRuleStore.TABLE)
public class DesignBalanceRuleMeta {

    private String id;
    private String number;
    private String bizappId;
    private String isv;
    private String devType;
    private String masterId;
    private String data;

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getBizappId() {
        return bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public String getDevType() {
        return devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public String getData() {
        return data;
    }
}
