// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

/**
 * The grid that shows the rows of an entry.
 */
public class EntryGrid extends Control {
    public int[] getSelectRows() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
