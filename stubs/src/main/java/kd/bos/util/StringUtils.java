// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

/**
 * String checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
