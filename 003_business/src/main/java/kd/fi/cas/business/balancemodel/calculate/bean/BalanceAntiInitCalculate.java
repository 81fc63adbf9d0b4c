package kd.fi.cas.business.balancemodel.calculate.bean;

import java.util.Map;
import java.util.TreeMap;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

/**
 * Takes an opening balance back: the day of its period's begin opens with the day before's
 * closing again, and goes when it has no movements.
 */
public class BalanceAntiInitCalculate extends AbstractCalculateBalance {

    public BalanceAntiInitCalculate(Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        super(dataSource, deal);
    }

    @Override
    protected void apply(TreeMap<Long, Balance> days, Balance dealt) {
        Balance day = days.get(dealt.getStartDate().getTime());
        if (day == null) {
            return;
        }
        day.setReset(false);
        if (day.getStroke() == 0) {
            days.remove(dealt.getStartDate().getTime());
        }
    }
}
