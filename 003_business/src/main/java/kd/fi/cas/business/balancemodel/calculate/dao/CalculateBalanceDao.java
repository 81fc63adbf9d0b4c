/*
 * Reads the balance model for the calculators: stored balance rows, the pending change log, and
 * the journal or statement records a balance is rebuilt from. Everything is gathered into maps
 * keyed org_account_currency, with one Balance per day. readBalances serves the three
 * getDataSource overloads. balanceData4Daily and balanceData4Log go through day(), which merges
 * everything of one key and calendar day into a single Balance; newBalance sets the key fields,
 * year and month of each. In the log table, movement rows have form type BILL and opening rows
 * have any other form type. The class keeps no state beyond its single instance.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class CalculateBalanceDao implements ICalculateBalanceDao {
    private static final Log logger = LogFactory.getLog(CalculateBalanceDao.class);
    private static final CalculateBalanceDao INSTANCE = new CalculateBalanceDao();
    private static final String LOG = BalanceModelLogHelper.LOG_TABLE;
    /**
     * Form type of movement rows: queries with fformtype = BILL read movements, and those with
     * fformtype <> BILL read initialisations and resets.
     */
    private static final String BILL = BalanceModelLogHelper.FORM_BILL;

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private CalculateBalanceDao() {
    }

    public static ICalculateBalanceDao getInstance() {
        return INSTANCE;
    }

    /**
     * The pending opening-balance log rows, oldest first, with the org, account, currency and
     * period of the bill entry each one was written from.
     */
    @Override
    public BalanceInitOrAnti balance4InitORAnti() {
        BalanceInitOrAnti result = new BalanceInitOrAnti();
        // Status "0" marks a pending row, and excluding BILL leaves only the opening rows.
        String sql = "select fid, fbalancetype, fformtype, fbilltype, fbillid, fentryid, fdebitamount from " + LOG
                + " where fstatus = ? and fformtype <> ? order by fid";
        try (DataSet logs = DB.queryDataSet("CalculateBalanceDao.init", DBRouteConst.cas, sql, new Object[]{"0", BILL})) {
            for (Row log : logs) {
                String billType = log.getString("fbilltype");
                // The bill type serves as the entity name, and each log row loads its own bill.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(log.getLong("fbillid"), billType);
                // cas_rec_init bills keep bank entries under entrybank, with bank_currency and
                // initperiod. Other bills use entryentity, currency and resetinitbalperiod, and
                // pick the cash or bank account field by the row's balance type.
                boolean recInit = "cas_rec_init".equals(billType);
                DynamicObject entry = bill == null ? null : findEntry(bill, recInit ? "entrybank" : "entryentity", log.getLong("fentryid"));
                // A missing bill or entry is only logged and skipped. Nothing is written, so the
                // log row keeps its status.
                if (entry == null) {
                    logger.info("casBalanceModelLog: the entry of balance log " + log.getLong("fid") + " is gone");
                    continue;
                }
                String type = log.getString("fbalancetype");
                DynamicObject account;
                if (recInit) {
                    account = entry.getDynamicObject("bank_accountbank");
                } else {
                    account = entry.getDynamicObject(BalanceType.CASH.getValue().equals(type) ? "cash_accountcash" : "bank_accountbank");
                }
                // Reaching here means the entry was found, so bill is not null.
                result.getBalanceInitOrAntiInitList().add(new BalanceInitOrAnti.BalanceInitOrAntiInit(log.getLong("fid"), type,
                        log.getString("fformtype"), bill.getDynamicObject("org"), account,
                        entry.getDynamicObject(recInit ? "bank_currency" : "currency"),
                        bill.getDynamicObject(recInit ? "initperiod" : "resetinitbalperiod"), log.getBigDecimal("fdebitamount")));
            }
        }
        return result;
    }

    /**
     * Scans the named entry collection for the id and returns null when no entry matches.
     */
    private static DynamicObject findEntry(DynamicObject bill, String entryName, Long entryId) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
            if (entry.getLong("id") == entryId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Every stored balance of the orgs, with no account, currency or date limit.
     */
    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName) {
        return readBalances(tableName, orgIds, null, null, null, null);
    }

    /**
     * One org, account and currency, limited to rows in force within the dates.
     */
    @Override
    public Map<String, BalanceData> getDataSource(Long orgId, Long accountId, Long currencyId, String tableName, String entityName, Date startDate, Date endDate) {
        return readBalances(tableName, Collections.singleton(orgId), accountId, currencyId, startDate, endDate);
    }

    /**
     * All accounts and currencies of the orgs, limited to the dates.
     */
    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName, Date startDate, Date endDate) {
        return readBalances(tableName, orgIds, null, null, startDate, endDate);
    }

    /**
     * The stored balances of the orgs (optionally of one account and currency); with dates, those
     * in force at some time between them.
     */
    private Map<String, BalanceData> readBalances(String tableName, Set<Long> orgIds, Long accountId, Long currencyId, Date startDate, Date endDate) {
        Map<String, BalanceData> result = new HashMap<>(16);
        // An empty org set returns an empty map without a query, because the in list needs at
        // least one placeholder.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("select forg, faccount, fcurrency, fstartdate, fenddate, fmonthstart, fmonthbalance, "
                + "fpayamount, frevenueamount, fstroke, fyear, fmonth, freset from ").append(tableName).append(" where forg in (");
        // The org ids lead the parameters in the set's order, matching the placeholders: three
        // orgs give "in (?,?,?)".
        List<Object> params = new ArrayList<>(orgIds);
        sql.append(String.join(",", Collections.nCopies(orgIds.size(), "?"))).append(')');
        // Account and currency each add a condition and a parameter only when given.
        if (accountId != null) {
            sql.append(" and faccount = ?");
            params.add(accountId);
        }
        if (currencyId != null) {
            sql.append(" and fcurrency = ?");
            params.add(currencyId);
        }
        // Both dates are needed. A row counts when it starts on or before the end date and ends
        // after the start date: for days 8 to 20, a row from day 5 to day 9 is read, but one
        // ending on day 8 is not.
        if (startDate != null && endDate != null) {
            sql.append(" and fstartdate <= ? and fenddate > ?");
            params.add(DateUtils.getDataFormat(endDate, false));
            params.add(startDate);
        }
        try (DataSet rows = DB.queryDataSet("CalculateBalanceDao.balances", DBRouteConst.cas, sql.toString(), params.toArray())) {
            for (Row row : rows) {
                // Year and month come from the start date through newBalance.
                Balance balance = newBalance(tableName, row.getLong("forg"), row.getLong("faccount"), row.getLong("fcurrency"), row.getDate("fstartdate"));
                balance.setEndDate(row.getDate("fenddate"));
                balance.setMonthStart(row.getBigDecimal("fmonthstart"));
                balance.setMonthBalance(row.getBigDecimal("fmonthbalance"));
                balance.setPayAmount(row.getBigDecimal("fpayamount"));
                balance.setRevenueAmount(row.getBigDecimal("frevenueamount"));
                balance.setStroke(row.getInteger("fstroke"));
                // freset holds "1" for a reset row.
                balance.setReset("1".equals(row.getString("freset")));
                // Rows of the same org, account and currency collect in one BalanceData.
                data(result, balance).setBalance(balance);
            }
        }
        return result;
    }

    @Override
    public Set<Long> getUndoBalanceLogIds() {
        // Ids of the pending movement rows only; opening rows are left out.
        Set<Long> ids = new HashSet<>(16);
        String sql = "select fid from " + LOG + " where fstatus = ? and fformtype = ?";
        try (DataSet logs = DB.queryDataSet("CalculateBalanceDao.undo", DBRouteConst.cas, sql, new Object[]{"0", BILL})) {
            for (Row log : logs) {
                ids.add(log.getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * The balances of the request's org (accounts, currency) built again from its records: per day
     * the debit and credit totals and the count, plus the opening balances the logged
     * initialisations and resets set. A reset counts while it is audited and not discarded; a
     * statement initialisation while the org's reconciliation still starts in its period, and
     * statements before that period are left out. Keys that have stored balances but nothing now
     * come back empty, so that their balances go.
     */
    @Override
    public Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter param, String type, String tableName) {
        Map<String, BalanceData> result = new HashMap<>(16);
        Long orgId = param.getOrgId();
        Set<Long> accountIds = param.getAccountIds();
        Long currencyId = param.getCurrencyId();
        // Cash reads cash journals with accountcash and bookdate. Statements read bank statements
        // with accountbank and bizdate. Any other type reads bank journals with accountbank and
        // bookdate.
        boolean state = BalanceType.STATE.getValue().equals(type);
        String entity = BalanceType.CASH.getValue().equals(type) ? "cas_cashjournal" : state ? "cas_bankstatement" : "cas_bankjournal";
        String accountField = BalanceType.CASH.getValue().equals(type) ? "accountcash" : "accountbank";
        String dateField = state ? "bizdate" : "bookdate";
        // Account and currency conditions are added only when the request gives them.
        QFilter filter = new QFilter("org", "=", orgId);
        if (EmptyUtil.isNoEmpty(accountIds)) {
            filter.and(new QFilter(accountField, "in", accountIds));
        }
        if (currencyId != null) {
            filter.and(new QFilter("currency", "=", currencyId));
        }
        // Only statements use the org's starting init period; for other types initPeriod stays
        // null.
        DynamicObject initPeriod = state && param.getStartInitState() != null ? param.getStartInitState().get(orgId) : null;
        if (initPeriod != null) {
            filter.and(new QFilter(dateField, ">=", initPeriod.getDate("begindate")));
        }
        // The account and date fields are aliased to account and bizdate, so the loop reads the
        // same names for each entity.
        for (DynamicObject record : QueryServiceHelper.query(entity, "org, " + accountField + " account, currency, debitamount, creditamount, "
                + dateField + " bizdate", filter.toArray())) {
            Balance day = day(result, tableName, record.getLong("org"), record.getLong("account"), record.getLong("currency"), record.getDate("bizdate"));
            // Each record adds to its day: two records on one day with debits 100 and 50 give
            // payAmount 150 and stroke 2.
            day.setPayAmount(day.getPayAmount().add(record.getBigDecimal("debitamount")));
            day.setRevenueAmount(day.getRevenueAmount().add(record.getBigDecimal("creditamount")));
            day.setStroke(day.getStroke() + 1);
        }
        // There is no status condition, so every logged opening of the type and org counts,
        // pending or done. Rows come in fid order, so a later row on the same day sets the opening
        // last.
        String sql = "select fid, fformtype, facctid, fcurrencyid, fdebitamount, fbookdate, fperiod from " + LOG
                + " where fbalancetype = ? and fformtype <> ? and forgid = ? order by fid";
        try (DataSet logs = DB.queryDataSet("CalculateBalanceDao.openings", DBRouteConst.cas, sql, new Object[]{type, BILL, orgId})) {
            for (Row log : logs) {
                Long accountId = log.getLong("facctid");
                Long logCurrency = log.getLong("fcurrencyid");
                // Openings outside the requested accounts or currency are skipped, in the same way
                // as the records.
                if ((EmptyUtil.isNoEmpty(accountIds) && !accountIds.contains(accountId)) || (currencyId != null && !currencyId.equals(logCurrency))) {
                    continue;
                }
                String formType = log.getString("fformtype");
                Long periodId = log.getLong("fperiod");
                // A RESET row counts only if resetJournals holds the key
                // type_org_account_currency_period; a null map drops every reset.
                if ("RESET".equals(formType) && (param.getResetJournals() == null
                        || !param.getResetJournals().containsKey(StringUtils.joinKeyString("_", type, orgId, accountId, logCurrency, periodId)))) {
                    continue;
                }
                // An INIT_STATE row needs the org's init period with the same id, so for any type
                // other than statements it is always skipped.
                if ("INIT_STATE".equals(formType) && (initPeriod == null || initPeriod.getLong("id") != periodId)) {
                    continue;
                }
                // Other form types pass both checks. The day is marked reset and its opening
                // becomes the logged debit amount, while the totals from the records stay.
                Balance day = day(result, tableName, orgId, accountId, logCurrency, log.getDate("fbookdate"));
                day.setReset(true);
                day.setMonthStart(log.getBigDecimal("fdebitamount"));
            }
        }
        // Stored keys of the org get an empty BalanceData when nothing was built for them;
        // currency is filtered in SQL and accounts here. get(0) always finds a balance, because
        // readBalances creates a key only together with one, and all balances under a key share
        // its account.
        for (Map.Entry<String, BalanceData> stored : readBalances(tableName, Collections.singleton(orgId), null, currencyId, null, null).entrySet()) {
            Long accountId = stored.getValue().getBalances().get(0).getAccountId();
            if (!EmptyUtil.isNoEmpty(accountIds) || accountIds.contains(accountId)) {
                result.putIfAbsent(stored.getKey(), new BalanceData());
            }
        }
        return result;
    }

    /**
     * The waiting movement log rows of the type, per org, account, currency and day; the orgs they
     * touch go into orgIds.
     */
    @Override
    public Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds) {
        Map<String, BalanceData> result = new HashMap<>(16);
        // Pending movement rows of the type, oldest first.
        String sql = "select fid, forgid, facctid, fcurrencyid, fdebitamount, fcreditamount, fbookdate from " + LOG
                + " where fstatus = ? and fformtype = ? and fbalancetype = ? order by fid";
        try (DataSet logs = DB.queryDataSet("CalculateBalanceDao.log", DBRouteConst.cas, sql, new Object[]{"0", BILL, type})) {
            for (Row log : logs) {
                // Rows of one key and day merge: debits 10 and 0 with credits 0 and 4 give
                // payAmount 10, revenueAmount 4, stroke 2, and both ids in initLogIds.
                Balance day = day(result, tableName, log.getLong("forgid"), log.getLong("facctid"), log.getLong("fcurrencyid"), log.getDate("fbookdate"));
                day.setPayAmount(day.getPayAmount().add(log.getBigDecimal("fdebitamount")));
                day.setRevenueAmount(day.getRevenueAmount().add(log.getBigDecimal("fcreditamount")));
                day.setStroke(day.getStroke() + 1);
                day.getInitLogIds().add(log.getLong("fid"));
                // orgIds is written to, so the caller must pass a mutable set.
                orgIds.add(log.getLong("forgid"));
            }
        }
        return result;
    }

    /**
     * The months from the start date's to the end date's, the same for each org, latest first: a
     * month without a balance of its own then still finds the latest earlier one.
     */
    @Override
    public Map<Long, Set<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate) {
        List<DateRangeBalance> months = new ArrayList<>();
        // Starts at the first day of the start date's month and steps to the day after each
        // month's last day. It stops once a month begins after endDate, so a start in month 3 and
        // an end in month 5 give months 3, 4 and 5.
        for (Date month = DateUtils.getMinMonthDate(startDate); !month.after(endDate); month = DateUtils.getNextDay(DateUtils.getMaxMonthDate(month), 1)) {
            // Inserting at the front leaves the list latest first: 5, 4, 3.
            months.add(0, new DateRangeBalance(month, DateUtils.getMaxMonthDate(month)));
        }
        Map<Long, Set<DateRangeBalance>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Each org gets its own set in that order. The sets hold the same DateRangeBalance
            // objects, though, so a change to one shows under every org.
            result.put(orgId, new LinkedHashSet<>(months));
        }
        return result;
    }

    /** The balance of the key's day, made when there is none yet. */
    private static Balance day(Map<String, BalanceData> result, String tableName, Long orgId, Long accountId, Long currencyId, Date date) {
        // Truncating to the day merges records made at different times on one date.
        Date day = DateUtils.truncateDate(date);
        BalanceData data = result.computeIfAbsent(StringUtils.joinKeyString("_", orgId, accountId, currencyId), k -> new BalanceData());
        Balance balance = data.getBalance(day);
        if (balance == null) {
            balance = newBalance(tableName, orgId, accountId, currencyId, day);
            // Only balances made here get an initLogIds set; those read by readBalances have none.
            balance.setInitLogIds(new HashSet<>(4));
            data.setBalance(balance);
        }
        return balance;
    }

    private static Balance newBalance(String tableName, Long orgId, Long accountId, Long currencyId, Date startDate) {
        Balance balance = new Balance();
        balance.setBalanceTableName(tableName);
        balance.setOrgId(orgId);
        balance.setAccountId(accountId);
        balance.setCurrencyId(currencyId);
        balance.setStartDate(startDate);
        // Year and month follow the start date, and the opening starts at zero.
        balance.setYear(DateUtils.getYear(startDate));
        balance.setMonth(DateUtils.getMonth(startDate));
        balance.setMonthStart(BigDecimal.ZERO);
        return balance;
    }

    /**
     * Uses the same key as day().
     */
    private static BalanceData data(Map<String, BalanceData> result, Balance balance) {
        return result.computeIfAbsent(StringUtils.joinKeyString("_", balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId()), k -> new BalanceData());
    }
}
