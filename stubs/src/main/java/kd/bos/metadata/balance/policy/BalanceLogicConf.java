// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * A logic column of the balance model and the source bill field that feeds it.
 */
public class BalanceLogicConf implements Serializable {

    private static final long serialVersionUID = 1L;

    private String logicCol;
    private String logicSrc;

    public String getLogicCol() {
        return logicCol;
    }

    public void setLogicCol(String logicCol) {
        this.logicCol = logicCol;
    }

    public String getLogicSrc() {
        return logicSrc;
    }

    public void setLogicSrc(String logicSrc) {
        this.logicSrc = logicSrc;
    }
}
