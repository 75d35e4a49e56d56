// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public final class RowUtil {

    private RowUtil() {
    }

    /** The values of a row as a new array that the caller may change. */
    public static Object[] toArray(Row row) {
        return ((MemRow) row).toArray();
    }
}
