/*
 * Reads cash accounts: it loads one account by id through the business-data cache, or queries the
 * currencies that a set of accounts holds.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cash accounts (cas_accountcash).
 */
public class AccountCashHelper {

    private static final String ENTITY = "cas_accountcash";

    private AccountCashHelper() {
    }

    public static DynamicObject getAccountCashById(Long accountId) {
        // A null or zero id returns null without a cache read.
        if (accountId == null || accountId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(accountId, ENTITY);
    }

    /**
     * The currencies of the cash accounts, each once.
     */
    public static List<Long> getCurrencys(Set<Long> accountIds) {
        List<Long> currencyIds = new ArrayList<>();
        // A single query covers the whole set; a row whose currency is unset reads as 0 and is
        // skipped.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id, currency", new QFilter[]{new QFilter("id", "in", accountIds)})) {
            long currencyId = row.getLong("currency");
            // The contains check keeps each currency once, in first-seen order; for example,
            // accounts with currencies 7, 7 and 9 give [7, 9].
            if (currencyId != 0L && !currencyIds.contains(currencyId)) {
                currencyIds.add(currencyId);
            }
        }
        return currencyIds;
    }
}
