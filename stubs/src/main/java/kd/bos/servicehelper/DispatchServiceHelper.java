// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import kd.bos.host.AppConfig;
import kd.bos.host.LocalDispatchService;

/**
 * Calls services of other apps. Every app is hosted in this process, so the call reaches the
 * service through the factory that the apps' configuration names for the service.
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /**
     * Calls the method of the platform service of the app.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        String factory = AppConfig.serviceFactoryOf(serviceName);
        if (factory == null) {
            throw new IllegalStateException("no app offers the service " + serviceName + " (app " + appId + ")");
        }
        return LocalDispatchService.get().invoke(factory, serviceName, methodName, params);
    }
}
