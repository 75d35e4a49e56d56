// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo;

/**
 * Makes proxies of remote services.
 */
public class ProxyFactory {

    /**
     * A proxy of the service of the app, called over the protocol with the codec type.
     */
    public static <T> T createProxy(Class<T> clazz, String appId, String protocol, String dataCodecType) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * A proxy of the service not bound to an app.
     */
    protected static <T> T createProxyNoAppId(Class<T> clazz) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
