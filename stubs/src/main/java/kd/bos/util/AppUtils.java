// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

/**
 * Facts about the apps of the cluster.
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Whether the app runs on nodes of its own; the single stand-in process hosts every app.
     */
    public static boolean isDeployAloneApp(String appId) {
        return false;
    }
}
