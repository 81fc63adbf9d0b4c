package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of the period-end checkout (cas_finalcheckout: org, period) about bank reconciliation.
 */
public class FinalCheckOutHelper {

    private static final FinalCheckOutHelper INSTANCE = new FinalCheckOutHelper();

    private FinalCheckOutHelper() {
    }

    public static FinalCheckOutHelper getInstance() {
        return INSTANCE;
    }

    /**
     * True when the checkout's org has finished its bank reconciliation initialization.
     */
    public boolean isFinishInit(DynamicObject checkout) {
        long orgId = checkout.getDynamicObject("org").getLong("id");
        return QueryServiceHelper.exists("cas_rec_init",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isfinishinit", "=", "1")});
    }

    /**
     * True when bank reconciliation is on for the checkout: the org has a reconciliation start
     * period and the checkout's period does not begin before it.
     */
    public Boolean toCreateBalanceAdjust(DynamicObject checkout) {
        DynamicObject org = checkout.getDynamicObject("org");
        DynamicObject recEdc = org == null ? null : BalanceAccHelper.balanceAcc(org.getLong("id"));
        if (recEdc == null || recEdc.getDynamicObject("recperiod") == null) {
            return Boolean.FALSE;
        }
        DynamicObject period = checkout.getDynamicObject("period");
        if (period == null) {
            return Boolean.FALSE;
        }
        period = QueryServiceHelper.queryOne("bd_period", "id, begindate", new QFilter[]{new QFilter("id", "=", period.getPkValue())});
        DynamicObject recPeriod = QueryServiceHelper.queryOne("bd_period", "id, begindate",
                new QFilter[]{new QFilter("id", "=", recEdc.getDynamicObject("recperiod").getPkValue())});
        if (period == null || recPeriod == null) {
            return Boolean.FALSE;
        }
        Date begin = period.getDate("begindate");
        Date recBegin = recPeriod.getDate("begindate");
        return begin != null && recBegin != null && !begin.before(recBegin);
    }
}
