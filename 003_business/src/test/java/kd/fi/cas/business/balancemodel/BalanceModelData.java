/*
 * Builds the shared fixture for the balance-model tests. seed clears the stub store and the log
 * table, then saves an org, two bank accounts, a currency, two 2024 periods, and the journals and
 * statements; reset adds an audited opening-balance reset. Records that bills point at must be
 * saved before those bills, because ref loads them back from storage.
 */
package kd.fi.cas.business.balancemodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.DateUtils;

/** Org 100, bank accounts 11 and 12, currency 1; journals and statements in January and February 2024. */
final class BalanceModelData {
    /**
     * JAN and FEB are the ids of the two period records, not month numbers.
     */
    static final long ORG = 100L, ACCT1 = 11L, ACCT2 = 12L, CNY = 1L, JAN = 201L, FEB = 202L;

    private BalanceModelData() {
    }

    static void seed() {
        // Clearing the store and the log table for each test keeps one test's rows out of the next
        // test's assertions.
        Store.reset();
        DB.execute(DBRouteConst.cas, "delete from t_cas_balancemodel_log", null);
        save(obj("bos_org", ORG));
        save(obj("bd_accountbanks", ACCT1), obj("bd_accountbanks", ACCT2), obj("bd_currency", CNY));
        save(period(JAN, "2024-01-01", "2024-01-31", 1), period(FEB, "2024-02-01", "2024-02-29", 2));
        // Account 11 moves +100 and -30 in January and +50 in February, so January closes at 70.
        // Account 12 moves +200 and then -20, ending at 180.
        save(journal(1, ACCT1, "2024-01-05", 100, 0), journal(2, ACCT1, "2024-01-20", 0, 30), journal(3, ACCT1, "2024-02-10", 50, 0),
                journal(4, ACCT2, "2024-01-08", 200, 0), journal(5, ACCT2, "2024-02-03", 0, 20));
        // Statements carry only credits: 100 in January and 50 in February, both on account 11.
        save(statement(6, ACCT1, "2024-01-06", 100), statement(7, ACCT1, "2024-02-11", 50));
    }

    static DynamicObject obj(String entity, long id) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        return o;
    }

    /**
     * Loads the stored record, so the target must be saved first; otherwise the reference comes
     * back without its data.
     */
    static DynamicObject ref(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    private static DynamicObject period(long id, String begin, String end, int number) {
        DynamicObject p = obj("bd_period", id);
        p.set("begindate", DateUtils.stringToDate(begin, "yyyy-MM-dd"));
        p.set("enddate", DateUtils.stringToDate(end, "yyyy-MM-dd"));
        p.set("periodyear", 2024);
        p.set("periodnumber", number);
        return p;
    }

    private static DynamicObject journal(long id, long acct, String date, int debit, int credit) {
        DynamicObject j = obj("cas_bankjournal", id);
        fill(j, acct, debit, credit);
        j.set("bookdate", DateUtils.stringToDate(date, "yyyy-MM-dd"));
        return j;
    }

    private static DynamicObject statement(long id, long acct, String date, int credit) {
        DynamicObject s = obj("cas_bankstatement", id);
        fill(s, acct, 0, credit);
        s.set("bizdate", DateUtils.stringToDate(date, "yyyy-MM-dd"));
        return s;
    }

    private static void fill(DynamicObject bill, long acct, int debit, int credit) {
        // The bill number is B followed by the id, so journal 3 gets B3.
        bill.set("billno", "B" + bill.getPkValue());
        bill.set("org", ref("bos_org", ORG));
        bill.set("accountbank", ref("bd_accountbanks", acct));
        bill.set("currency", ref("bd_currency", CNY));
        bill.set("debitamount", BigDecimal.valueOf(debit));
        bill.set("creditamount", BigDecimal.valueOf(credit));
    }

    /** An audited reset of account 11's opening balance to 1000 from February. */
    static DynamicObject reset() {
        DynamicObject bill = obj("cas_resetinitbalance", 30);
        bill.set("billno", "R30");
        bill.set("org", ref("bos_org", ORG));
        bill.set("resetinitbalperiod", ref("bd_period", FEB));
        bill.set("billstatus", "C");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("type", "bank");
        entry.set("bank_accountbank", ref("bd_accountbanks", ACCT1));
        entry.set("currency", ref("bd_currency", CNY));
        entry.set("initbalance", new BigDecimal("1000"));
        entry.set("discarded", false);
        save(bill);
        // Reloads the saved bill, so callers get the stored form with its entry, the same way the
        // other bills receive their references.
        return ref("cas_resetinitbalance", 30);
    }
}
