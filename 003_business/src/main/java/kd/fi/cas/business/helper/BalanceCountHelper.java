package kd.fi.cas.business.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounts to reconcile.
 */
public class BalanceCountHelper {

    private BalanceCountHelper() {
    }

    /**
     * The org's real bank accounts that are not closed, one row per account and currency
     * (accountbankid, currencyid, bankcgsetting), limited to the given accounts and currencies when
     * these are not empty.
     */
    public static DynamicObjectCollection getAcctColl(Long orgId, Collection<Long> acctIds, Collection<Long> currencyIds) {
        QFilter filter = new QFilter("createorg", "=", orgId)
                .and(new QFilter("isvirtual", "=", "0"))
                .and(new QFilter("acctstatus", "!=", "closed"));
        if (acctIds != null && !acctIds.isEmpty()) {
            filter.and(new QFilter("id", "in", acctIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks",
                "id accountbankid,currency.fbasedataid currencyid,bankcgsetting", new QFilter[]{filter}, "id");
        if (currencyIds != null && !currencyIds.isEmpty()) {
            rows.removeIf((DynamicObject row) -> !currencyIds.contains(row.getLong("currencyid")));
        }
        return rows;
    }
}
