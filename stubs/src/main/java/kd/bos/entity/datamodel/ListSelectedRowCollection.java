// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The selected rows of a list, in selection order.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
