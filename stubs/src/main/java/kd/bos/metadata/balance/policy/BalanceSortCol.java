// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

/**
 * A sort column of an update rule and its direction.
 */
public class BalanceSortCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private String col;
    private String sortType;

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
