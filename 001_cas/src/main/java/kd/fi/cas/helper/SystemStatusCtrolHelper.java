package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The cashier initialisation of an org (cas_cashmgtinit): whether it is finished, its start and
 * current periods, period type and exchange-rate table. An org counts as enabled once its
 * initialisation record is finished (isfinishinit).
 */
public class SystemStatusCtrolHelper {

    private static final String CASH_MGT_INIT = "cas_cashmgtinit";

    private SystemStatusCtrolHelper() {
    }

    /**
     * The initialisation record of the org, finished or not; null when the org has none.
     */
    public static DynamicObject loadCashMgtInit(long orgId) {
        return BusinessDataServiceHelper.loadSingle(CASH_MGT_INIT,
                "id,org,isfinishinit,startperiod,currentperiod,periodtype,exratetable,standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * The finished initialisation record of the org; null when the org is not enabled.
     */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject init = loadCashMgtInit(orgId);
        return init != null && init.getBoolean("isfinishinit") ? init : null;
    }

    /**
     * Whether the org has finished its cashier initialisation.
     */
    public static boolean isInitEnable(Long orgId) {
        return getSystemStatusCtrol(orgId) != null;
    }

    /**
     * The message for an org that has not finished its cashier initialisation.
     */
    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("组织%s未完成出纳初始化，请先完成出纳初始化。",
                "SystemStatusCtrolHelper_0", "fi-cas-common", new Object[0]), orgName);
    }

    /**
     * The ids of the orgs, among those given, that have finished their cashier initialisation.
     */
    public static List<Object> getBatchSystemStatusControl(Set<Long> orgIds) {
        return new ArrayList<>(getCurrentPeriod(orgIds).keySet());
    }

    /**
     * The finished initialisation records of the orgs, by org id; orgs not enabled are absent.
     */
    public static Map<Long, DynamicObject> getCurrentPeriod(Set<Long> orgIds) {
        Map<Long, DynamicObject> inits = new HashMap<>(orgIds.size());
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("isfinishinit", "=", true));
        for (DynamicObject init : BusinessDataServiceHelper.load(CASH_MGT_INIT,
                "id,org,isfinishinit,startperiod,currentperiod,periodtype,exratetable", new QFilter[]{filter})) {
            inits.put(init.getDynamicObject("org").getLong("id"), init);
        }
        return inits;
    }

    /**
     * The current period of an enabled org (begindate, enddate); null when the org is not enabled
     * or has no current period.
     */
    public static DynamicObject getCurrentPeriod(long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /**
     * The exchange-rate table the org's cashier initialisation names; null when it has none.
     */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
