// Stand-in for the platform: function permissions. A user without perm_userpermission records (user, org, app, entity, permitem) holds every permission; one with records holds only those.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter user = new QFilter("user", "=", userId);
        if (Store.get().load("perm_userpermission", new QFilter[]{user}, null).isEmpty()) {
            return true;
        }
        QFilter[] granted = {user, new QFilter("org", "=", orgId), new QFilter("app", "=", appId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)};
        return !Store.get().load("perm_userpermission", granted, null).isEmpty();
    }
}
