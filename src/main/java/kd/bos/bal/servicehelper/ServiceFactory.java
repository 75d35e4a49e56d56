/*
 * Resolves a service name to one shared instance of its implementation class. The names are
 * registered once in a static map that holds only BalUpdateService.
 */
package kd.bos.bal.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("BalUpdateService", "kd.bos.bal.mservice.BalUpdateService");
    }

    public static <T> T getService(Class<T> clazz) {
        // Looks up by simple class name, so any class named BalUpdateService resolves to the same
        // instance.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown name throws with a localized message naming the service and the current app.
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(ResManager.loadKDString("{0}对应的服务实现在{1}未找到。", "ServiceFactory_0", "bos-biz-balance", new Object[] {serviceName, appName}));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
