// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

/**
 * Names and settings of the apps.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * The display name of the app.
     */
    public static String getAppIdName(String appId) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
