// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.LocalServices;

/**
 * Makes proxies of remote services; every app is hosted in this process, so the proxy is the
 * provider itself.
 */
public class ProxyFactory {
    /**
     * A proxy of the service of the app, called over the protocol with the codec type.
     */
    public static <T> T createProxy(Class<T> clazz, String appId, String protocol, String dataCodecType) {
        return clazz.cast(LocalServices.lookup(clazz.getName()));
    }

    /**
     * A proxy of the service not bound to an app.
     */
    protected static <T> T createProxyNoAppId(Class<T> clazz) {
        return clazz.cast(LocalServices.lookup(clazz.getName()));
    }
}
