/*
 * True when the current request's user is a super or admin user; every web API here checks it
 * first.
 */
package kd.bos.biz.balance.openapi.metal;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PermUtil {
    public static boolean isSuperOrAdminUser(){
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }
}
