// Stand-in of the platform: only what the balance module calls.
package kd.bos.service.lookup;

/**
 * Which app serves the services of an app.
 */
public class ServiceLookup {

    private ServiceLookup() {
    }

    /**
     * The stand-in hosts every app in one process, so each app serves its own services.
     */
    public static String getServiceAppId(String appId) {
        return appId;
    }
}
