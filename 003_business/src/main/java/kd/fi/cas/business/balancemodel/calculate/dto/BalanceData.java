package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The balances of one org, account and currency, found by their start date.
 */
public class BalanceData {
    private Long orgId;
    private final List<Balance> balances = new ArrayList<>();
    private final Map<Long, Balance> byStartDate = new HashMap<>();
    private final Set<Date> startDates = new HashSet<>();

    public Long getOrgId() {
        return orgId;
    }

    public List<Balance> getBalances() {
        return balances;
    }

    public Set<Date> getStartDates() {
        return startDates;
    }

    /** The balance starting at the date; null when there is none. */
    public Balance getBalance(Date startDate) {
        return startDate == null ? null : byStartDate.get(startDate.getTime());
    }

    /** Adds the balance; one starting at the same date replaces the earlier one. */
    public void setBalance(Balance balance) {
        if (orgId == null) {
            orgId = balance.getOrgId();
        }
        Balance old = byStartDate.put(balance.getStartDate().getTime(), balance);
        if (old != null) {
            balances.remove(old);
        }
        balances.add(balance);
        startDates.add(balance.getStartDate());
    }

    public void setStartDate(Date startDate) {
        startDates.add(startDate);
    }
}
