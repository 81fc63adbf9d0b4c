package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;

/**
 * Bank accounts (bd_accountbanks). An account is managed by its company; other orgs may use it
 * when the base-data control shares it with them.
 */
public class AccountBankHelper {

    private static final String ENTITY = "bd_accountbanks";

    private AccountBankHelper() {
    }

    public static DynamicObject getAccountBankById(Long accountId) {
        if (accountId == null || accountId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(accountId, ENTITY);
    }

    /**
     * The accounts the org may use: its own accounts and those the base-data control shares
     * with it.
     */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        return new QFilter("company", "=", orgId).or(BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId));
    }

    /**
     * The accounts the org may use that are neither closed nor frozen.
     */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        QFilter statusFilter = new QFilter("acctstatus", "not in",
                new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});
        return new QFilter[]{getAccountBankFilterByOrg(orgId), statusFilter};
    }

    public static Set<Long> getCurrencyPks(Long accountId) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(accountId);
        return getCurrencyPks(ids);
    }

    /**
     * The currencies the accounts hold (their currency multi-select).
     */
    public static Set<Long> getCurrencyPks(List<Long> accountIds) {
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id, currency.fbasedataid currencyid",
                new QFilter[]{new QFilter("id", "in", accountIds)});
        for (DynamicObject row : rows) {
            if (row.getLong("currencyid") != 0L) {
                currencyIds.add(row.getLong("currencyid"));
            }
        }
        return currencyIds;
    }

    public static boolean isClosed(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "id, acctstatus", new QFilter[]{new QFilter("id", "=", accountId)});
        return account != null && BankAcctStatusEnum.CLOSED.getValue().equals(account.getString("acctstatus"));
    }

    /**
     * True when the org manages the account (it is the account's company); an org that only
     * holds the right to use it gives false.
     */
    public static boolean isAuthorityAccount(DynamicObject account, DynamicObject org) {
        if (account == null || org == null) {
            return false;
        }
        DynamicObject stored = QueryServiceHelper.queryOne(ENTITY, "id, company", new QFilter[]{new QFilter("id", "=", account.getPkValue())});
        return stored != null && stored.getLong("company") == org.getLong("id");
    }

    /**
     * The orgs that may use the account: its company and the orgs it is shared with.
     */
    public static List<Long> getUseCompanies(Long accountId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY, "id, company", new QFilter[]{new QFilter("id", "=", accountId)});
        if (account == null) {
            return orgIds;
        }
        if (account.getLong("company") != 0L) {
            orgIds.add(account.getLong("company"));
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            long orgId = org.getLong("id");
            if (!orgIds.contains(orgId) && QueryServiceHelper.exists(ENTITY,
                    new QFilter[]{new QFilter("id", "=", accountId), BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId)})) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    public static Set<Long> getUserOrgsByAccIds(Object[] accountIds) {
        Set<Long> orgIds = new HashSet<>();
        for (Object accountId : accountIds) {
            orgIds.addAll(getUseCompanies(((Number) accountId).longValue()));
        }
        return orgIds;
    }

    /**
     * Per bill (the bill object itself is the key): whether the bill's org may use its payer
     * account. A bill without org or payer account gives false.
     */
    public static Map<DynamicObject, Boolean> batchCanUseAccountMap(List<DynamicObject> bills) {
        Map<DynamicObject, Boolean> canUse = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject account = bill.getDynamicObject("payeracctbank");
            boolean usable = org != null && account != null && QueryServiceHelper.exists(ENTITY,
                    new QFilter[]{new QFilter("id", "=", account.getPkValue()), getAccountBankFilterByOrg(org.getLong("id"))});
            canUse.put(bill, usable);
        }
        return canUse;
    }
}
