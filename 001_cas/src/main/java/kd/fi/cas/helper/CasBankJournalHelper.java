package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bank journals (cas_bankjournal): the values they take from their account and the bank
 * balances (cas_journalbalance of type "2", per org, account, currency and period) they move.
 */
public class CasBankJournalHelper {

    private static final String BALANCE = "cas_journalbalance";
    private static final String BANK_TYPE = "2";

    private CasBankJournalHelper() {
    }

    /**
     * Fills what a journal derives: the opening org of its account and its local amount (debit
     * or credit times the exchange rate, a missing rate counting as 1), where not given.
     */
    public static void updateBillValue(DynamicObject[] journals) {
        for (DynamicObject journal : journals) {
            DynamicObject account = journal.getDynamicObject("accountbank");
            if (account != null && journal.get("openorg") == null) {
                DynamicObject stored = AccountBankHelper.getAccountBankById(account.getLong("id"));
                journal.set("openorg", stored == null ? null : stored.get("openorg"));
            }
            if (CasHelper.isEmpty(journal.get("localamount"))) {
                BigDecimal rate = CasHelper.isEmpty(journal.get("exchangerate")) ? BigDecimal.ONE : journal.getBigDecimal("exchangerate");
                journal.set("localamount", journal.getBigDecimal("debitamount").add(journal.getBigDecimal("creditamount")).multiply(rate));
            }
        }
    }

    /**
     * Adds the journals' debits and credits to the bank balances of their periods.
     */
    public static void updateBalance(DynamicObject[] journals) {
        move(journals, BigDecimal.ONE);
    }

    /**
     * Takes the (deleted) journals' debits and credits out of the bank balances again.
     */
    public static void deleteBalance(DynamicObject[] journals) {
        move(journals, BigDecimal.ONE.negate());
    }

    private static void move(DynamicObject[] journals, BigDecimal sign) {
        for (DynamicObject journal : journals) {
            Long orgId = DynamicObjectHelper.getPk(journal, "org");
            Long accountId = DynamicObjectHelper.getPk(journal, "accountbank");
            Long currencyId = DynamicObjectHelper.getPk(journal, "currency");
            Long periodId = DynamicObjectHelper.getPk(journal, "period");
            if (accountId == null || currencyId == null || periodId == null) {
                continue;
            }
            DynamicObject balance = BusinessDataServiceHelper.loadSingle(BALANCE, "id,type,org,accountbank,currency,period,openorg,monthstart,monthdebit,monthcredit,monthbalance,yearstart,yeardebit,yearcredit,yearbalance", new QFilter[]{
                new QFilter("type", "=", BANK_TYPE), new QFilter("org", "=", orgId), new QFilter("accountbank", "=", accountId),
                new QFilter("currency", "=", currencyId), new QFilter("period", "=", periodId)});
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject(BALANCE);
                balance.set("type", BANK_TYPE);
                balance.set("org", orgId);
                balance.set("accountbank", accountId);
                balance.set("currency", currencyId);
                balance.set("period", periodId);
                balance.set("openorg", journal.get("openorg"));
            }
            BigDecimal debit = journal.getBigDecimal("debitamount").multiply(sign);
            BigDecimal credit = journal.getBigDecimal("creditamount").multiply(sign);
            balance.set("monthdebit", balance.getBigDecimal("monthdebit").add(debit));
            balance.set("monthcredit", balance.getBigDecimal("monthcredit").add(credit));
            balance.set("monthbalance", balance.getBigDecimal("monthstart").add(balance.getBigDecimal("monthdebit")).subtract(balance.getBigDecimal("monthcredit")));
            balance.set("yeardebit", balance.getBigDecimal("yeardebit").add(debit));
            balance.set("yearcredit", balance.getBigDecimal("yearcredit").add(credit));
            balance.set("yearbalance", balance.getBigDecimal("yearstart").add(balance.getBigDecimal("yeardebit")).subtract(balance.getBigDecimal("yearcredit")));
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }
}
