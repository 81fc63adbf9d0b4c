/*
 * Rebuilds balances by letting each recomputed day stand as it is, and reports which pending log
 * rows the rebuilt keys cover. apply puts each dealt day over whatever the map holds for that
 * start date. moreDoneLogIds reads the pending log and keeps the ids that also sit in
 * undoBalanceLogIds, whose balance type belongs to a table in play and whose key was recomputed.
 */
package kd.fi.cas.business.balancemodel.calculate.bean;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.StringUtils;

/**
 * Replaces the balances of each key with those built again from its records; the waiting
 * movement log rows of those keys are then needless and done.
 */
public class BalanceRecalculate extends AbstractCalculateBalance {

    public BalanceRecalculate(Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        super(dataSource, deal);
    }

    /**
     * Returns false to the base class's keepStored hook.
     */
    @Override
    protected boolean keepStored() {
        return false;
    }

    @Override
    protected void apply(TreeMap<Long, Balance> days, Balance dealt) {
        days.put(dealt.getStartDate().getTime(), dealt);
    }

    @Override
    protected Set<Long> moreDoneLogIds() {
        Set<Long> done = new HashSet<>(16);
        // With no pending ids there is nothing to match, so the log is not queried.
        if (undoBalanceLogIds == null || undoBalanceLogIds.isEmpty()) {
            return done;
        }
        Set<String> types = new HashSet<>(2);
        // Balance types come from the table names of the balances in both maps.
        deal.values().forEach(d -> d.getBalances().forEach(b -> types.add(BalanceUtil.getType(b.getBalanceTableName()))));
        dataSource.values().forEach(d -> d.getBalances().forEach(b -> types.add(BalanceUtil.getType(b.getBalanceTableName()))));
        String sql = "select fid, fbalancetype, forgid, facctid, fcurrencyid from " + BalanceModelLogHelper.LOG_TABLE + " where fstatus = ?";
        try (DataSet logs = DB.queryDataSet("BalanceRecalculate.undo", DBRouteConst.cas, sql, new Object[]{"0"})) {
            for (Row log : logs) {
                // Builds the same org_account_currency key the maps use: org 1, account 2 and
                // currency 3 give "1_2_3".
                String key = StringUtils.joinKeyString("_", log.getLong("forgid"), log.getLong("facctid"), log.getLong("fcurrencyid"));
                // All three must hold: the id is in undoBalanceLogIds, its type is one of the
                // tables' types, and its key is in deal (dataSource is not checked).
                if (undoBalanceLogIds.contains(log.getLong("fid")) && types.contains(log.getString("fbalancetype")) && deal.containsKey(key)) {
                    done.add(log.getLong("fid"));
                }
            }
        }
        return done;
    }
}
