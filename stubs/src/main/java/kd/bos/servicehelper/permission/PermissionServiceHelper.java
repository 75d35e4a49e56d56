// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.permission;

/**
 * Permissions of users.
 */
public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static boolean isAdminUser(long userId) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
