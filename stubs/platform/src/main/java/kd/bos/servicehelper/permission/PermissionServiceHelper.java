// Stand-in for the platform: function permissions of users; the stand-in keeps no roles, so every user holds every permission.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return true;
    }
}
