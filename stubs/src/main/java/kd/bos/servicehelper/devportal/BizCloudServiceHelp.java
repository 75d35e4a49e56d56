// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The business clouds of the developer portal.
 */
public class BizCloudServiceHelp {

    private BizCloudServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizClouds() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
