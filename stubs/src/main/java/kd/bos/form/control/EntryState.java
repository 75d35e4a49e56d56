// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * The state of a grid of rows: which rows are selected.
 */
public class EntryState {
    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
