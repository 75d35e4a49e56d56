// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

import kd.bos.host.LocalDispatchService;
import kd.bos.service.DispatchService;

/**
 * The services this process provides to remote references: the dispatch service.
 */
public final class LocalServices {
    private LocalServices() {
    }

    /** Whether the interface is provided here. */
    public static boolean provides(String interfaceName) {
        return DispatchService.class.getName().equals(interfaceName);
    }

    /** The provider of the interface; refused when there is none. */
    public static Object lookup(String interfaceName) {
        if (!provides(interfaceName)) {
            throw new IllegalStateException("no provider of " + interfaceName + " in this process");
        }
        return LocalDispatchService.get();
    }
}
