// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import kd.bos.db.DB;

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
        return DB.genGlobalLongId();
    }
}
