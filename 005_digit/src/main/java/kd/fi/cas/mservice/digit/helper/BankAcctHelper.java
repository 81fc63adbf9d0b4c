package kd.fi.cas.mservice.digit.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bank account lookups of the skill statistics.
 */
public class BankAcctHelper {

    private BankAcctHelper() {
    }

    /**
     * Ids of the virtual bank accounts; empty when there are none.
     */
    public static Set<Long> getVirtAcctIds() {
        return QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{new QFilter("isvirtual", "=", Boolean.TRUE)})
                .stream().map(acct -> acct.getLong("id")).collect(Collectors.toSet());
    }
}
