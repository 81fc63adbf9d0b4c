package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Row checks of manually entered journals.
 */
public class ManualJournalHelper {

    private ManualJournalHelper() {
    }

    /**
     * The fault of the row's dates, empty when there is none: both dates are needed and the book
     * date may not come before the transaction date.
     */
    public static String checkDate(Date bizDate, Date bookDate) {
        if (bizDate == null) {
            return ResManager.loadKDString("交易日期不能为空！", "ManualJournalHelper_0", "fi-cas-common");
        }
        if (bookDate == null) {
            return ResManager.loadKDString("记账日期不能为空！", "ManualJournalHelper_1", "fi-cas-common");
        }
        if (DateUtils.truncateDate(bookDate).before(DateUtils.truncateDate(bizDate))) {
            return ResManager.loadKDString("记账日期不能早于交易日期！", "ManualJournalHelper_2", "fi-cas-common");
        }
        return "";
    }

    /**
     * -1 when debit and credit are both empty, -2 when both are given, else 0.
     */
    public static int checkAmount(BigDecimal debit, BigDecimal credit) {
        boolean noDebit = CasHelper.isEmpty(debit);
        boolean noCredit = CasHelper.isEmpty(credit);
        if (noDebit && noCredit) {
            return -1;
        }
        if (!noDebit && !noCredit) {
            return -2;
        }
        return 0;
    }

    /**
     * The period of the period type that holds the date; 0 when none does.
     */
    public static long getPeriodIdByDate(Date date, long periodTypeId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", DateUtils.truncateDate(date))});
        return period == null ? 0L : period.getLong("id");
    }
}
