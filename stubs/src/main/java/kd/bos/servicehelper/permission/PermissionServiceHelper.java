// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;

/**
 * Permissions of users. Users are not stored: a user is an administrator when it is the current
 * context's user and the context says so; the super user is the one the system property
 * "kd.super.user.id" names (none by default).
 */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        String superUser = System.getProperty("kd.super.user.id");
        return superUser != null && !superUser.isBlank() && Long.parseLong(superUser.trim()) == userId;
    }

    public static boolean isAdminUser(long userId) {
        RequestContext ctx = RequestContext.get();
        return ctx.isAdmin() && ctx.getCurrUserId() == userId;
    }
}
