// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

/**
 * Database services.
 */
public class DBServiceHelper {

    private DBServiceHelper() {
    }

    /**
     * A new id, unique across the cluster.
     */
    public static long genGlobalLongId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
