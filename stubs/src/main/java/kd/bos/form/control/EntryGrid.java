// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * The grid that shows the rows of an entry; keeps the rows the user selected.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }
}
