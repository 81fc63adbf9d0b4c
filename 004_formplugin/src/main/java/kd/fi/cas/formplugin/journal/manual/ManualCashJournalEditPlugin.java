/*
 * Supplies the cash-journal bill type and the filters for choosing cash accounts of the given
 * orgs.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 手工录入现金日记账（cas_manualcashjournal）：每条分录保存为一条已审核的现金日记账。
 */
public class ManualCashJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualcashjournal";
    }

    /**
     * 组织的现金账户；不含已销户账户时排除已销户（closestatus 为 1）的。
     */
    @Override
    protected QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgs) {
        List<QFilter> filters = new ArrayList<>(2);
        // Unlike the bank variant, this always adds an org filter, even for an empty org list.
        filters.add(new QFilter("org", "in", orgs));
        if (!isContainClosed) {
            filters.add(new QFilter("closestatus", "!=", "1"));
        }
        return filters.toArray(new QFilter[0]);
    }
}
