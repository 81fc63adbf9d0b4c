package kd.fi.cas.business.balancemodel.calculate.bean;

import java.util.Map;
import java.util.TreeMap;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

/**
 * Sets an opening balance (initialisation or reset) at the begin of its period: that day opens
 * with the amount, its movements kept, and the later days roll on from it.
 */
public class BalanceInitCalculate extends AbstractCalculateBalance {

    public BalanceInitCalculate(Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        super(dataSource, deal);
    }

    @Override
    protected void apply(TreeMap<Long, Balance> days, Balance dealt) {
        Balance day = days.get(dealt.getStartDate().getTime());
        if (day == null) {
            days.put(dealt.getStartDate().getTime(), dealt);
            day = dealt;
        }
        day.setReset(true);
        day.setMonthStart(dealt.getMonthStart());
    }
}
