package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tells internal (in-house finance) accounts: bank accounts (bd_accountbanks) opened at a
 * financial institution (bank) whose type is a settlement centre (finorgtype.type "1").
 */
public class PayBillCrossHelper {

    private static final String ACCOUNT_BANKS = "bd_accountbanks";
    private static final String SETTLE_CENTER = "1";

    private PayBillCrossHelper() {
    }

    /** Whether the bank account is an internal account; false for none. */
    public static boolean isIfmBankAcc(DynamicObject accountBank) {
        return accountBank != null && isInnerAcct(accountBank.getPkValue());
    }

    /** Whether the account with this id is an internal account; false for none. */
    public static boolean isInnerAcct(Object accountBankPk) {
        if (accountBankPk instanceof DynamicObject) {
            accountBankPk = ((DynamicObject) accountBankPk).getPkValue();
        }
        if (CasHelper.isEmpty(accountBankPk)) {
            return false;
        }
        Set<Long> ids = new HashSet<>();
        ids.add(Long.valueOf(accountBankPk.toString()));
        return !getIfmAccIds(ids).isEmpty();
    }

    /** The ids, among those given, of internal accounts. */
    public static Set<Long> getIfmAccIds(Set<Long> accountBankIds) {
        Set<Long> ifmIds = new HashSet<>();
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return ifmIds;
        }
        QFilter filter = new QFilter("id", "in", accountBankIds).and(new QFilter("bank.finorgtype.type", "=", SETTLE_CENTER));
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNT_BANKS, "id", new QFilter[]{filter})) {
            ifmIds.add(row.getLong("id"));
        }
        return ifmIds;
    }

    /** For each bill (by id), whether its account in the given field is an internal account. */
    public static Map<Long, Boolean> batchIsIfmAcc(List<DynamicObject> bills, String accountField) {
        Set<Long> accountIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject account = bill.getDynamicObject(accountField);
            if (account != null) {
                accountIds.add(account.getLong("id"));
            }
        }
        Set<Long> ifmIds = getIfmAccIds(accountIds);
        Map<Long, Boolean> isIfm = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject account = bill.getDynamicObject(accountField);
            isIfm.put(bill.getLong("id"), account != null && ifmIds.contains(account.getLong("id")));
        }
        return isIfm;
    }
}
