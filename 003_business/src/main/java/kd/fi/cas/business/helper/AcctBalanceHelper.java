package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.service.BalanceCountService;

/**
 * Balances of bank accounts for the forms.
 */
public class AcctBalanceHelper {

    private AcctBalanceHelper() {
    }

    /** The account's journal balance in the currency as of the date, its opening balance in the org included. */
    public static BigDecimal getAccountBankCurrBalance(Long orgId, Long accountId, Long currencyId, Date date) {
        BalanceCountService service = new BalanceCountService();
        BigDecimal opening = service.getInitBalance(orgId, accountId, currencyId).get("journal");
        return opening.add(service.getJournalBalanceByAccount(accountId, currencyId, date));
    }
}
