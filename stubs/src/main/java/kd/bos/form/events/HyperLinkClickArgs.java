// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A link in a row of a list was clicked.
 */
public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int rowIndex;

    public HyperLinkClickArgs(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
