package kd.fi.cas.business.balancemodel.calculate.bean;

import java.util.Map;
import java.util.TreeMap;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

/**
 * Folds the waiting movement log rows into the stored balances: a day's debit, credit and count
 * add to what the day has.
 */
public class BalanceLogCalculate extends AbstractCalculateBalance {

    public BalanceLogCalculate(Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        super(dataSource, deal);
    }

    @Override
    protected void apply(TreeMap<Long, Balance> days, Balance dealt) {
        Balance day = days.get(dealt.getStartDate().getTime());
        if (day == null) {
            days.put(dealt.getStartDate().getTime(), dealt);
            return;
        }
        day.setPayAmount(day.getPayAmount().add(dealt.getPayAmount()));
        day.setRevenueAmount(day.getRevenueAmount().add(dealt.getRevenueAmount()));
        day.setStroke(day.getStroke() + dealt.getStroke());
    }
}
