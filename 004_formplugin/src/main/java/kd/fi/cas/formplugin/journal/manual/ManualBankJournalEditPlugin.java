/*
 * Supplies the bank-journal bill type and the filters for choosing bank accounts of the given
 * orgs.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 手工录入银行日记账（cas_manualbankjournal）：每条分录保存为一条已审核的银行日记账。
 */
public class ManualBankJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualbankjournal";
    }

    /**
     * 组织可用的银行账户（组织自己的及基础资料控制共享给它的）；不含已销户账户时排除已销户的。
     */
    @Override
    protected QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgs) {
        List<QFilter> filters = new ArrayList<>(2);
        QFilter orgFilter = null;
        // Chains one filter per org with OR, so orgs 1 and 2 give filter1.or(filter2); an empty
        // org list adds no org filter at all.
        for (Long orgId : orgs) {
            QFilter one = AccountBankHelper.getAccountBankFilterByOrg(orgId);
            orgFilter = orgFilter == null ? one : orgFilter.or(one);
        }
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        if (!isContainClosed) {
            // Closed accounts are left out only when isContainClosed is false.
            filters.add(new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
