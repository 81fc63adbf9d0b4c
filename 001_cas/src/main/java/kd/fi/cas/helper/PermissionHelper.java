package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function-permission checks for the current user.
 */
public class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Whether the current user holds the permission item on the entity of the app in the org.
     */
    public static boolean checkCurrentUserPermission(String appId, long orgId, String entity, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entity, permItemId);
    }
}
