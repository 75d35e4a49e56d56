// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;

/**
 * The remote references this node has set up, by interface name.
 */
public class DubboBeanManager {

    private DubboBeanManager() {
    }

    public static ReferenceConfig<?> getReferenceConfig(String interfaceName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
