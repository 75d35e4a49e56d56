// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.LocalServices;
import com.alibaba.dubbo.config.ReferenceConfig;

import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;

/**
 * The remote references this node has set up, by interface name: one for each service this
 * process provides.
 */
public class DubboBeanManager {
    private DubboBeanManager() {
    }

    /**
     * The reference of the interface, or null when none is set up.
     */
    public static ReferenceConfig<?> getReferenceConfig(String interfaceName) {
        if (!LocalServices.provides(interfaceName)) {
            return null;
        }
        ReferenceConfig<Object> config = new KDReferenceConfig<>();
        config.setInterface(interfaceName);
        return config;
    }
}
