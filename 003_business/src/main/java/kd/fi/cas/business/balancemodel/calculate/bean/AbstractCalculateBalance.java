package kd.fi.cas.business.balancemodel.calculate.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.ICalculateBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.DateUtils;

/**
 * Per key, the day balances to keep are put together (the stored ones and what is dealt), then
 * rolled forward from the earliest day: a day opens with the day before's closing balance, or with
 * its own fixed opening when it is a reset; journals close at opening + debit - credit, statements
 * at opening + credit - debit. The key's stored balances are replaced by the rolled ones, each
 * valid until the next one starts (the last one without end), and the log rows used are done.
 */
public abstract class AbstractCalculateBalance implements ICalculateBalance {
    private static final Date NO_END = DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd");
    protected final Map<String, BalanceData> dataSource;
    protected final Map<String, BalanceData> deal;
    protected Set<Long> undoBalanceLogIds;

    protected AbstractCalculateBalance(Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        this.dataSource = dataSource;
        this.deal = deal;
    }

    @Override
    public void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds) {
        this.undoBalanceLogIds = undoBalanceLogIds;
    }

    /** Whether the stored balances of a key are kept and the dealt ones applied onto them. */
    protected boolean keepStored() {
        return true;
    }

    /** Puts one dealt balance into the key's days. */
    protected abstract void apply(TreeMap<Long, Balance> days, Balance dealt);

    @Override
    public void calculateData() throws Exception {
        Set<Long> doneLogIds = new HashSet<>(16);
        for (Map.Entry<String, BalanceData> entry : deal.entrySet()) {
            BalanceData stored = dataSource.get(entry.getKey());
            String tableName = tableName(entry.getValue(), stored);
            if (tableName == null) {
                continue;
            }
            TreeMap<Long, Balance> days = new TreeMap<>();
            if (keepStored() && stored != null) {
                stored.getBalances().forEach(b -> days.put(b.getStartDate().getTime(), b));
            }
            for (Balance dealt : entry.getValue().getBalances()) {
                apply(days, dealt);
                if (dealt.getInitLogIds() != null) {
                    doneLogIds.addAll(dealt.getInitLogIds());
                }
            }
            replace(entry.getKey(), tableName, days);
        }
        doneLogIds.addAll(moreDoneLogIds());
        done(doneLogIds);
    }

    /** Log rows done besides those the dealt balances name. */
    protected Set<Long> moreDoneLogIds() {
        return new HashSet<>(0);
    }

    private static String tableName(BalanceData dealt, BalanceData stored) {
        if (!dealt.getBalances().isEmpty()) {
            return dealt.getBalances().get(0).getBalanceTableName();
        }
        return stored == null || stored.getBalances().isEmpty() ? null : stored.getBalances().get(0).getBalanceTableName();
    }

    private void replace(String key, String tableName, TreeMap<Long, Balance> days) {
        String type = BalanceUtil.getType(tableName);
        String entity = BalanceUtil.getEntityName(type);
        String[] parts = key.split("_");
        Long orgId = Long.valueOf(parts[0]);
        Long accountId = Long.valueOf(parts[1]);
        Long currencyId = Long.valueOf(parts[2]);
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("account", "=", accountId),
                new QFilter("currency", "=", currencyId)});
        List<DynamicObject> rows = new ArrayList<>(days.size());
        List<Balance> ordered = new ArrayList<>(days.values());
        BigDecimal closing = BigDecimal.ZERO;
        for (int i = 0; i < ordered.size(); i++) {
            Balance day = ordered.get(i);
            BigDecimal opening = day.isReset() ? day.getMonthStart() : closing;
            BigDecimal movement = day.getPayAmount().subtract(day.getRevenueAmount());
            closing = BalanceType.STATE.getValue().equals(type) ? opening.subtract(movement) : opening.add(movement);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("org", orgId);
            row.set("account", accountId);
            row.set("currency", currencyId);
            row.set("startdate", day.getStartDate());
            row.set("enddate", i + 1 < ordered.size() ? ordered.get(i + 1).getStartDate() : NO_END);
            row.set("monthstart", opening);
            row.set("monthbalance", closing);
            row.set("payamount", day.getPayAmount());
            row.set("revenueamount", day.getRevenueAmount());
            row.set("stroke", day.getStroke());
            row.set("year", DateUtils.getYear(day.getStartDate()));
            row.set("month", DateUtils.getMonth(day.getStartDate()));
            row.set("reset", day.isReset());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static void done(Set<Long> logIds) {
        if (logIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(logIds.size());
        logIds.forEach(id -> params.add(new Object[]{"1", id}));
        DB.executeBatch(DBRouteConst.cas, "update " + BalanceModelLogHelper.LOG_TABLE + " set fstatus = ? where fid = ?", params);
    }
}
