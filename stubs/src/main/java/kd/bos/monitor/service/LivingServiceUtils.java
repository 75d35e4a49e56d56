// Stand-in of the platform: only what the balance module calls.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

/**
 * Which nodes of the cluster are running.
 */
public class LivingServiceUtils {

    private LivingServiceUtils() {
    }

    /**
     * The stand-in is a single node, so only this process's own instance is alive.
     */
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
