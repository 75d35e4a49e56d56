// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.datamodel;

/**
 * A selected row of a list.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
