// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.datamodel.events;

/**
 * One changed value: the row it was changed in (-1 for a header field).
 */
public class ChangeData {
    private final int rowIndex;

    public ChangeData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
