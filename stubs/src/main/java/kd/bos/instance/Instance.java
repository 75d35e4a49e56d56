// Stand-in of the platform: only what the balance module calls.
package kd.bos.instance;

import java.util.UUID;

/**
 * This node of the cluster. The stand-in is one process that hosts every app.
 */
public class Instance {
    private static final String INSTANCE_ID = UUID.randomUUID().toString().replace("-", "");

    private Instance() {
    }

    /**
     * The id of this node, fixed for the life of the process.
     */
    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    /**
     * The name of the app this node runs, from the system property "appName" (default "bal").
     */
    public static String getAppName() {
        return System.getProperty("appName", "bal");
    }

    /**
     * Whether apps run on separate nodes; the single process hosts them all.
     */
    public static boolean isAppSplit() {
        return false;
    }
}
