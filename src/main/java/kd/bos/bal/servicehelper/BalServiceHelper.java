/*
 * Entry point for calling the balance update service, which is registered under the name
 * BalUpdateService, in a given app. invokeBalService picks the transport from the system property
 * bal.service.type. "rpc" goes through a DispatchService proxy built here on BalHandle, and
 * "rpc_2" goes through DispatchServiceHelper.invokeBOSService. Any other value, including an unset
 * property, throws. Proxies are cached per interface and appId in a static map and reused by every
 * later call.
 */
package kd.bos.bal.servicehelper;

import com.alibaba.dubbo.config.ReferenceConfig;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.instance.Instance;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.ProxyFactory;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.AppUtils;

public class BalServiceHelper {
    private static final String UPDATE_SERVICE = "BalUpdateService";
    public static final String MOCK_RE_UPDATE_MSG = "mockReUpdateMsg";
    public static final String MOCK_NOTIFY_MSG = "mockNotifyMsg";
    public static final String MOCK_TX_MSG = "mockTxMsg";
    public static final String MOCK_CHECK_TASK_MSG = "mockCheckTaskMsg";

    public static Object invokeBalService(String appId, String methodName, Object... params) {
        String type = System.getProperty("bal.service.type");
        if ("rpc".equals(type)) {
            return invokeBalServiceByRpc(appId, methodName, params);
        } else if ("rpc_2".equals(type)) {
            return DispatchServiceHelper.invokeBOSService(appId, UPDATE_SERVICE, methodName, params);
        } else {
            throw new RuntimeException("invokeBalService type is not rpc");
        }
    }

    public static Object invokeBalServiceByRpc(String appId, String methodName, Object... params) {
        // The trace span is named after the appId plus ".BalUpdateService", e.g.
        // "bal.BalUpdateService", with the method name as the operation.
        try (EntityTraceSpan span = EntityTracer.create(appId + "." + UPDATE_SERVICE, methodName)) {
            String serviceAppId = ServiceLookup.getServiceAppId(appId);
            DispatchService service = serviceLookup(serviceAppId, DispatchService.class);
            if (service == null) {
                throw new RuntimeException(
                    "BalServiceHelper: Mservice consumer by class '" + DispatchService.class + "' and appId '" + appId + "' not found.");
            }
            // ServiceFactory's class name goes along as the factory, and ServiceFactory's map
            // resolves UPDATE_SERVICE to the implementation class.
            return service.invoke(ServiceFactory.class.getName(), UPDATE_SERVICE, methodName, params);
        }
    }

    private static <T> T serviceLookup(String appId, Class<T> clazz) {
        // When apps are not split and the target app is not deployed alone, the call uses the
        // interface-only reference. That requires a local consumer config for the interface;
        // without one the method returns null, and with one the appId is dropped.
        if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
            ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
            if (config == null) {
                return null;
            }
            appId = null;
        }
        // A separate effectively final copy is needed because the lambda below cannot capture
        // appId, which may be reassigned above.
        String newAppId = appId;
        // In the dropped case the key ends in the literal "null", e.g.
        // "kd.bos.service.DispatchService:null", so one proxy serves all such apps.
        String key = clazz.getName() + ":" + newAppId;
        return (T) appIdInstanceMap.computeIfAbsent(key, k -> {

            BalHandle handler = new BalHandle(clazz.getName(), newAppId);
            // cache the proxy in hashMap
            return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {clazz}, handler);
        });
    }

    /**
     * Shared by both lookups, and entries are only ever added.
     */
    private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();

    /**
     * Builds proxies through ProxyFactory instead of BalHandle. The local key ends in "_", and the
     * remote key also carries the protocol and codec type, so these keys take a different form
     * from those of the lookup above.
     */
    private static <T> T serviceLookup(String appId, Class<T> clazz, String protocol, String dataCodecType) {
        if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
            ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
            if (config == null) {
                return null;
            }
            String key = clazz.getName() + "_";
            return (T) appIdInstanceMap.computeIfAbsent(key, k -> BalProxyFactory.localCreateProxyNoAppId(clazz));
        }
        String key = clazz.getName() + ":" + appId + ":" + protocol + ":" + dataCodecType;
        return (T) appIdInstanceMap.computeIfAbsent(key,
            k -> ProxyFactory.createProxy(clazz, appId, protocol, dataCodecType));
    }

    //   暴露 createProxyNoAppId 的protected方法
    private static class BalProxyFactory extends ProxyFactory {
        protected static <T> T localCreateProxyNoAppId(Class<T> model) {
            return createProxyNoAppId(model);
        }
    }

}
