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

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
