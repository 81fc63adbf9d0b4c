package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Accounting periods (bd_period: periodtype, begindate, enddate) of the period type an org's
 * cashier initialisation names. Periods of one type are ordered by their begin date.
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";
    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate";

    private PeriodHelper() {
    }

    /**
     * The cashier initialisation of the org (cas_cashmgtinit, with its period type and start and
     * current periods); null when the org has none.
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        return orgId == null ? null : SystemStatusCtrolHelper.loadCashMgtInit(orgId);
    }

    public static DynamicObject getPeriodById(long periodId) {
        return BusinessDataServiceHelper.loadSingle(PERIOD, PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /**
     * The period of the org's period type that holds the date; null when the org has no period
     * type or no period holds the date.
     */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        DynamicObject init = getCasInitInfo(orgId);
        DynamicObject periodType = init == null ? null : init.getDynamicObject("periodtype");
        if (periodType == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", periodType.getLong("id"))
                .and(new QFilter("begindate", "<=", date))
                .and(new QFilter("enddate", ">=", date));
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS, new QFilter[]{filter}, "begindate");
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * The period of the same period type that follows the given one; null when there is none.
     */
    public static DynamicObject getNextPeriod(long periodId) {
        DynamicObject period = getPeriodById(periodId);
        if (period == null || period.getDynamicObject("periodtype") == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getLong("id"))
                .and(new QFilter("begindate", ">", period.getDate("begindate")));
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS, new QFilter[]{filter}, "begindate");
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * Whether the first period comes before the second.
     */
    public static boolean before(DynamicObject period, DynamicObject other) {
        return period.getDate("begindate").before(other.getDate("begindate"));
    }
}
