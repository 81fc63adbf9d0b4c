/*
 * Declares the reads the balance calculators make. These are stored balances by org set, by one
 * org, account and currency, or by a date span, plus pending log rows, rebuilt balances and month
 * ranges.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Reads the balance model: stored balances keyed "org_account_currency", the pending balance
 * change log, and the records a recalculation starts from.
 */
public interface ICalculateBalanceDao {

    BalanceInitOrAnti balance4InitORAnti();

    Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName);

    /**
     * Ids of the pending movement rows only.
     */
    Set<Long> getUndoBalanceLogIds();

    Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter, String type, String tableName);

    /**
     * orgIds is an output: CalculateBalanceDao adds the org of each row it reads.
     */
    Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds);

    Map<String, BalanceData> getDataSource(Long orgId, Long accountId, Long currencyId, String tableName, String entityName, Date startDate, Date endDate);

    Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName, Date startDate, Date endDate);

    /**
     * Month ranges per org; CalculateBalanceDao puts the latest month first.
     */
    Map<Long, Set<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate);
}
