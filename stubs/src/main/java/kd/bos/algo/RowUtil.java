// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

public final class RowUtil {

    private RowUtil() {
    }

    public static Object[] toArray(Row row) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
