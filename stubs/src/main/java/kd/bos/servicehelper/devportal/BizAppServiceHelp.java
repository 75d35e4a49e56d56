// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The business apps of the developer portal.
 */
public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /**
     * The id of the app with the number.
     */
    public static String getAppIdByAppNumber(String appNumber) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
