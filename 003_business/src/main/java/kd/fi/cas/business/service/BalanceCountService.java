/*
 * Each public method builds one QFilter, runs one QueryServiceHelper query and folds the rows into
 * a BigDecimal, so no state is shared and the methods can be called in any order. The date bound
 * is exclusive and set at the start of the day after the given date. The running sums never
 * include the opening balances, which only getInitBalance returns, separately.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Balances of a bank account in one currency as of a date (the whole day counts): the journal
 * balance is the debit less credit of its bank journal rows, the statement balance the credit
 * less debit of its bank statement rows (isbank 1); the opening balances come from the cashier
 * initialisation (journal) and the reconciliation initialisation (statement).
 */
public class BalanceCountService {

    /**
     * This method has no org condition, so journal rows of the account in every org are summed,
     * while getStatmBalance filters by org.
     */
    public BigDecimal getJournalBalanceByAccount(long accountId, long currencyId, Date date) {
        // truncateDate drops the time and getNextDay adds one day, so a date at 14:30 gives a
        // bound of midnight at the start of the next day, and every row booked on the given day
        // still counts.
        QFilter filter = new QFilter("accountbank", "=", accountId)
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("bookdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(date), 1)));
        // Debit is added and credit subtracted: rows with debit 100 and credit 30 give 70; with no
        // rows the result is zero.
        return sum(QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", new QFilter[]{filter}),
                "debitamount", "creditamount");
    }

    public BigDecimal getStatmBalance(long orgId, long accountId, long currencyId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "=", accountId))
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("isbank", "=", "1"))
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(date), 1)));
        // The signs are the reverse of the journal's: a credit of 50 and a debit of 20 give 30.
        return sum(QueryServiceHelper.query("cas_bankstatement", "creditamount,debitamount", new QFilter[]{filter}),
                "creditamount", "debitamount");
    }

    /** Statement balances of the accounts as of the date, keyed "accountId-currencyId". */
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accountIds, Date date) {
        Map<String, BigDecimal> balances = new HashMap<>(accountIds.size());
        // Returns before querying, so no "in" filter is built on an empty set.
        if (accountIds.isEmpty()) {
            return balances;
        }
        // There is no org or currency condition, so each currency of each account gets its own
        // key.
        QFilter filter = new QFilter("accountbank", "in", accountIds)
                .and(new QFilter("isbank", "=", "1"))
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(date), 1)));
        for (DynamicObject row : QueryServiceHelper.query("cas_bankstatement", "accountbank,currency,creditamount,debitamount", new QFilter[]{filter})) {
            String key = row.getLong("accountbank") + "-" + row.getLong("currency");
            // merge adds rows with the same key: for account 5 in currency 1, a row with credit
            // 100 and one with debit 40 give "5-1" → 60. Pairs without rows get no key at all, not
            // a zero.
            balances.merge(key, row.getBigDecimal("creditamount").subtract(row.getBigDecimal("debitamount")), BigDecimal::add);
        }
        return balances;
    }

    /** Opening balances of the account in the org: "journal" and "statm", zero when not initialised. */
    public Map<String, BigDecimal> getInitBalance(long orgId, long accountId, long currencyId) {
        Map<String, BigDecimal> balances = new HashMap<>(2);
        balances.put("journal", initBalance("cas_cashmgtinit", "bank_journalbalance", orgId, accountId, currencyId));
        balances.put("statm", initBalance("cas_rec_init", "bank_statementbalance", orgId, accountId, currencyId));
        return balances;
    }

    private BigDecimal initBalance(String entity, String balanceKey, long orgId, long accountId, long currencyId) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("entrybank.bank_accountbank", "=", accountId))
                .and(new QFilter("entrybank.bank_currency", "=", currencyId));
        // The query returns the entry fields, so the loop below works on entry values.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity,
                "entrybank.bank_accountbank,entrybank.bank_currency,entrybank." + balanceKey, new QFilter[]{filter});
        // With no matching entry the balance stays zero, which is the "not initialised" value.
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Each row's account and currency are checked again, so any other entry of the same
            // initialisation bill that comes back is not added.
            if (row.getLong("entrybank.bank_accountbank") == accountId && row.getLong("entrybank.bank_currency") == currencyId) {
                balance = balance.add(row.getBigDecimal("entrybank." + balanceKey));
            }
        }
        return balance;
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String plusKey, String minusKey) {
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            balance = balance.add(row.getBigDecimal(plusKey)).subtract(row.getBigDecimal(minusKey));
        }
        return balance;
    }
}
