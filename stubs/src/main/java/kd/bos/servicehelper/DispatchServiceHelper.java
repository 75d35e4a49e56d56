// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

/**
 * Calls services of other apps.
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Calls the method of the platform service of the app.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
