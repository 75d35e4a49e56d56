/*
 * Serializable holder that the form passes to the query, carrying the chosen table id and the
 * database keys to read.
 */
package kd.bos.bal.report;

import java.io.Serializable;

public class BalPartAsyncTxRptParam implements Serializable {

    private static final long serialVersionUID = -3794897375091436520L;

    private String[] dbKeys;

    private String bal;

    public String getBal() {
        return bal;
    }

    public void setBal(String bal) {
        this.bal = bal;
    }

    public String[] getDbKeys() {
        return dbKeys;
    }

    public void setDbKeys(String[] dbKeys) {
        this.dbKeys = dbKeys;
    }

}
