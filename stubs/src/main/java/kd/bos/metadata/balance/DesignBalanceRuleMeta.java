// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

/**
 * The stored design row of an update rule.
 */
public class DesignBalanceRuleMeta {

    private String devType;
    private String masterId;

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
}
