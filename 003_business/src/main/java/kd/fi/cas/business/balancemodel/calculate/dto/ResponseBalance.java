package kd.fi.cas.business.balancemodel.calculate.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The balances of one org, account and currency, one per date range asked for: each set call adds
 * one, so the three lists run in step.
 */
public class ResponseBalance implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Balance> balances = new ArrayList<>();
    private final List<Date> startDates = new ArrayList<>();
    private final List<Date> endDates = new ArrayList<>();

    public List<Balance> getBalances() {
        return balances;
    }

    public void setBalances(Balance balance) {
        balances.add(balance);
    }

    public List<Date> getStartDates() {
        return startDates;
    }

    public void setStartDates(Date startDate) {
        startDates.add(startDate);
    }

    public List<Date> getEndDates() {
        return endDates;
    }

    public void setEndDates(Date endDate) {
        endDates.add(endDate);
    }
}
