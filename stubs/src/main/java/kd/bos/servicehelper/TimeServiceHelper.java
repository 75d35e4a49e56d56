// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * The time of the platform.
 */
public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
