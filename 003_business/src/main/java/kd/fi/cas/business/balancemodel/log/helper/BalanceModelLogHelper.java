/*
 * doBalanceModelLog walks the bills and picks a path by entity name. Journals and statements go to
 * addMovement, which writes one row from the bill header. Statement initialisations and resets go
 * to addOpening, which writes one row for each entry. Both build a BillDataInfo and append a
 * parameter array through row, in FIELDS order. Infos of bills already stored are grouped by bill
 * type and locked, and only then are all rows inserted in one batch.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.consts.DBRouteConst;

/**
 * Writes the balance change log: one row per journal or statement (its movement), one per entry of
 * a statement initialisation or an initial-balance reset (the opening balance it sets). The rows
 * wait (status 0) until the balance calculation folds them into the balances.
 */
public class BalanceModelLogHelper {
    private static final Log logger = LogFactory.getLog(BalanceModelLogHelper.class);
    public static final String LOG_TABLE = "t_cas_balancemodel_log";
    /**
     * This is the form type of movement rows; opening rows carry INIT_STATE or RESET instead.
     */
    public static final String FORM_BILL = "BILL";
    /**
     * These are the insert columns in order. row must return its 16 values in exactly this order,
     * so a new column needs a matching value in row at the same position.
     */
    private static final List<String> FIELDS = Arrays.asList("fid", "fbalancetype", "fformtype", "fbilltype", "fbillid",
            "fentryid", "fbillno", "forgid", "facctid", "fcurrencyid", "fdebitamount", "fcreditamount", "fbookdate",
            "fperiod", "foperatetype", "fstatus");

    private BalanceModelLogHelper() {
    }

    /**
     * A null or empty array returns at once: nothing is locked and no insert runs.
     */
    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object[]> rows = new ArrayList<>(bills.length);
        // Insertion order is kept, so the lock calls follow the order in which each bill type
        // first appears in the input.
        Map<String, List<BillDataInfo>> toLock = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String billType = bill.getDataEntityType().getName();
            // A bill without a primary key gets id 0. Id 0 skips the exists query, so such a bill
            // is never fromDatabase and never locked.
            long billId = bill.getPkValue() == null ? 0L : Long.parseLong(bill.getPkValue().toString());
            // This runs one exists query for each bill with a non-zero id.
            boolean fromDatabase = billId != 0L && QueryServiceHelper.exists(billType, new QFilter[]{new QFilter("id", "=", billId)});
            List<BillDataInfo> infos = new ArrayList<>(2);
            switch (billType) {
                case "cas_cashjournal":
                    infos.add(addMovement(rows, bill, billId, BalanceType.CASH, "accountcash", "bookdate", fromDatabase, operateType));
                    break;
                case "cas_bankjournal":
                    infos.add(addMovement(rows, bill, billId, BalanceType.JOURNAL, "accountbank", "bookdate", fromDatabase, operateType));
                    break;
                case "cas_bankstatement":
                    infos.add(addMovement(rows, bill, billId, BalanceType.STATE, "accountbank", "bizdate", fromDatabase, operateType));
                    break;
                case "cas_rec_init":
                    // Each bank entry writes one STATE row dated at the begin date of the bill's
                    // initperiod. An entry missing its account, currency or that period writes
                    // nothing.
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entrybank")) {
                        infos.add(addOpening(rows, bill, billId, entry, BalanceType.STATE, "INIT_STATE", entry.getDynamicObject("bank_accountbank"),
                                entry.getDynamicObject("bank_currency"), entry.getBigDecimal("bank_statementbalance"),
                                bill.getDynamicObject("initperiod"), fromDatabase, operateType));
                    }
                    break;
                case "cas_resetinitbalance":
                    for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                        // Discarded reset entries are left out entirely, with no row and no lock.
                        if (entry.getBoolean("discarded")) {
                            continue;
                        }
                        // Only the type "bank" gives a JOURNAL row on bank_accountbank. Any other
                        // value, null included, gives a CASH row on cash_accountcash; for example,
                        // type "cash" is logged as balance type "1".
                        boolean bank = "bank".equals(entry.getString("type"));
                        infos.add(addOpening(rows, bill, billId, entry, bank ? BalanceType.JOURNAL : BalanceType.CASH, "RESET",
                                entry.getDynamicObject(bank ? "bank_accountbank" : "cash_accountcash"), entry.getDynamicObject("currency"),
                                entry.getBigDecimal("initbalance"), bill.getDynamicObject("resetinitbalperiod"), fromDatabase, operateType));
                    }
                    break;
                default:
                    // An unhandled bill type is only logged at info level. It adds no rows and no
                    // locks, although its existence query has already run.
                    logger.info("casBalanceModelLog: no balance log for " + billType);
                    break;
            }
            for (BillDataInfo info : infos) {
                // A null info means the movement was skipped for missing data. Such infos, and
                // those of bills not yet stored, are not locked.
                if (info != null && info.isFromDatabase()) {
                    toLock.computeIfAbsent(billType, k -> new ArrayList<>()).add(info);
                }
            }
        }
        // the bills read from the database are locked first, so that changes to one bill log in turn
        toLock.forEach((billType, infos) -> BalanceModelLogUtil.lock(billType, DBRouteConst.cas, infos));
        BalanceModelLogUtil.executeBatch(DBRouteConst.cas, LOG_TABLE, BalanceModelLogUtil.getInsertSql(LOG_TABLE, FIELDS), rows);
    }

    /**
     * Header-level movement: the caller chooses the account field and the date field (bookdate for
     * journals, bizdate for statements). It returns null and adds no row when the account or the
     * currency is missing. Its entry id is 0 because the row stands for the whole bill.
     */
    private static BillDataInfo addMovement(List<Object[]> rows, DynamicObject bill, long billId, BalanceType type, String accountField,
                                            String dateField, boolean fromDatabase, OperateType operateType) {
        DynamicObject account = bill.getDynamicObject(accountField);
        DynamicObject currency = bill.getDynamicObject("currency");
        if (account == null || currency == null) {
            return null;
        }
        // The period is optional here, and a missing one is stored as a null period.
        DynamicObject period = bill.getDynamicObject("period");
        BillDataInfo info = BalanceModelLogUtil.buildDataInfo(billId, bill.getString("billno"), id(bill.getDynamicObject("org")),
                id(account), id(currency), bill.getBigDecimal("debitamount"), bill.getBigDecimal("creditamount"),
                bill.getDate(dateField), period == null ? null : id(period), fromDatabase);
        rows.add(row(info, type, FORM_BILL, bill, 0L, operateType));
        return info;
    }

    private static BillDataInfo addOpening(List<Object[]> rows, DynamicObject bill, long billId, DynamicObject entry, BalanceType type,
                                           String formType, DynamicObject account, DynamicObject currency, BigDecimal amount,
                                           DynamicObject period, boolean fromDatabase, OperateType operateType) {
        // Unlike a movement, an opening also needs its period, because both its book date and its
        // period id come from it.
        if (account == null || currency == null || period == null) {
            return null;
        }
        // the opening amount is kept as debit, dated at the begin of its period
        BillDataInfo info = BalanceModelLogUtil.buildDataInfo(billId, bill.getString("billno"), id(bill.getDynamicObject("org")),
                id(account), id(currency), amount, BigDecimal.ZERO, period.getDate("begindate"), id(period), fromDatabase);
        rows.add(row(info, type, formType, bill, id(entry), operateType));
        return info;
    }

    /**
     * The status "0" marks the row as pending. A null debit or credit is written as zero through
     * nz. The fid column is written as 0.
     */
    private static Object[] row(BillDataInfo info, BalanceType type, String formType, DynamicObject bill, long entryId, OperateType operateType) {
        Date bookDate = info.getBookdate();
        return new Object[]{0L, type.getValue(), formType, bill.getDataEntityType().getName(), info.getBillid(), entryId,
                info.getBillNo(), info.getOrgid(), info.getAcctid(), info.getCurrencyid(), nz(info.getDebitamount()),
                nz(info.getCreditamount()), bookDate, info.getPeriod(), operateType.getValue(), "0"};
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * A null object maps to 0; a bill without an org, for example, is logged with org 0.
     */
    private static long id(DynamicObject o) {
        return o == null ? 0L : o.getLong("id");
    }
}
