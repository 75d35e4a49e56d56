// Stand-in of the platform: only what the balance module calls.
package kd.bos.framework.gray;

/**
 * Which group (normal or gray release) serves an app.
 */
public class GrayStrategy {
    private static final String DEFAULT_GROUP = "defaultGroup";

    private GrayStrategy() {
    }

    /**
     * The stand-in runs no gray release, so every app is served by the default group.
     */
    public static String getAppGroup(String appId) {
        return DEFAULT_GROUP;
    }
}
