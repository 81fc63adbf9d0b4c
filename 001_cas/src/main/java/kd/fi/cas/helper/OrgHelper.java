package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organizations (bos_org).
 */
public class OrgHelper {

    private OrgHelper() {
    }

    public static DynamicObject getOrgById(Long orgId) {
        return orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

    /**
     * The ids of the rows (their id column).
     */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The orgs (id, number, name) in which the user holds the permission item on the entity.
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userId, String appId, String entity, String permItem) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id, number, name", null, "id");
        orgs.removeIf(org -> !PermissionServiceHelper.checkPermission(userId, org.getLong("id"), appId, entity, permItem));
        return orgs;
    }

    /**
     * The org's base currency; null when it has none.
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = getOrgById(orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
