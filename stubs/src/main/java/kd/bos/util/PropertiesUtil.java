// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

import kd.bos.host.AppConfig;

/**
 * Names and settings of the apps.
 */
public class PropertiesUtil {
    private PropertiesUtil() {
    }

    /**
     * The display name of the app from its configuration; the app id when none names it.
     */
    public static String getAppIdName(String appId) {
        String name = AppConfig.appName(appId);
        return name == null ? appId : name;
    }
}
