/*
 * Tests the balance-model helpers against the BalanceModelData fixture. The helpers cover logging
 * bills, finding resets and reconciliation starts, folding openings into stored balances, building
 * balance rows for a day, and checking stored balances against the journals. Each test starts from
 * a fresh seed. logs reads the log table back as formtype:billid:debit/credit, so the expected
 * strings can be compared directly.
 */
package kd.fi.cas.business.balancemodel;

import static kd.fi.cas.business.balancemodel.BalanceModelData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.check.BalanceCheckResult;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.DateUtils;

public class BalanceModelHelperTest {

    @Before
    public void setUp() throws Exception {
        seed();
    }

    /**
     * A mutable set holding only org 100, which is the scope every helper call here takes.
     */
    private static Set<Long> org() {
        return new HashSet<>(Collections.singleton(ORG));
    }

    private static String logs() {
        StringBuilder s = new StringBuilder();
        // Ordering by fid returns rows in the order they were written. Stripping trailing zeros
        // prints 30.00 as 30.
        try (DataSet ds = DB.queryDataSet("t", DBRouteConst.cas, "select fformtype, fbillid, fdebitamount, fcreditamount from t_cas_balancemodel_log order by fid")) {
            for (Row r : ds) {
                s.append(r.getString("fformtype")).append(':').append(r.getLong("fbillid")).append(':')
                        .append(r.getBigDecimal("fdebitamount").stripTrailingZeros().toPlainString()).append('/')
                        .append(r.getBigDecimal("fcreditamount").stripTrailingZeros().toPlainString()).append(' ');
            }
        }
        return s.toString().trim();
    }

    @Test
    public void logInsertsOneRowPerBillAndLocksTheStoredOnes() {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(2L, "cas_bankjournal");
        // This journal is never saved, so it has no id and its log row carries bill id 0.
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
        fresh.set("org", stored.get("org"));
        fresh.set("accountbank", stored.get("accountbank"));
        fresh.set("currency", stored.get("currency"));
        fresh.set("creditamount", new BigDecimal("5"));
        fresh.set("bookdate", stored.getDate("bookdate"));
        // Each bill gets exactly one row: stored journal 2 logs its credit of 30, and the unsaved
        // one logs its credit of 5.
        BalanceModelLogHelper.doBalanceModelLog(new DynamicObject[]{stored, fresh}, OperateType.ADD);
        assertEquals("BILL:2:0/30 BILL:0:0/5", logs());
        // the stored bill's row in its table (t_cas_bankjournal), seeded without a modifytime, was touched
        assertNotNull(BusinessDataServiceHelper.loadSingle(2L, "cas_bankjournal").getDate("modifytime"));
    }

    @Test
    public void resetStatementGivesOrgsWhoseReconciliationStartsInTheirInitPeriod() throws Exception {
        DynamicObject edc = obj("cas_rec_edc", 40);
        edc.set("org", ref("bos_org", ORG));
        edc.set("recperiod", ref("bd_period", FEB));
        // The reconciliation record and the finished rec init both point at February, so org 100
        // is returned with that period.
        save(edc, recInit(FEB));
        Map<Long, DynamicObject> result = BalanceModelBalanceHelper.resetStatement(org());
        assertEquals(FEB, result.get(ORG).getLong("id"));
        // Saving id 41 again replaces the init with one that starts in January. That no longer
        // matches the February reconciliation period, so no org is returned.
        save(recInit(JAN));
        assertTrue(BalanceModelBalanceHelper.resetStatement(org()).isEmpty());
    }

    /**
     * Always uses id 41 with one bank entry for account 11 in currency 1 and a statement balance
     * of 500.
     */
    private static DynamicObject recInit(long period) {
        DynamicObject init = obj("cas_rec_init", 41);
        init.set("org", ref("bos_org", ORG));
        init.set("initperiod", ref("bd_period", period));
        init.set("isfinishinit", true);
        DynamicObject entry = init.getDynamicObjectCollection("entrybank").addNew();
        entry.set("bank_accountbank", ref("bd_accountbanks", ACCT1));
        entry.set("bank_currency", ref("bd_currency", CNY));
        entry.set("bank_statementbalance", new BigDecimal("500"));
        return init;
    }

    @Test
    public void aFinishedRecInitIsLockedLoggedAndItsStatementOpeningFoldedIntoTheBalances() throws Exception {
        save(recInit(FEB));
        // Logging the finished init sets its modifytime. After doInitOrAntiInit, account 11's
        // February state row is marked reset with an opening of 500.
        BalanceModelLogHelper.doBalanceModelLog(new DynamicObject[]{ref("cas_rec_init", 41)}, OperateType.ADD);
        assertNotNull(ref("cas_rec_init", 41).getDate("modifytime"));
        CalculateBalanceServiceService.getInstance().doInitOrAntiInit();
        DynamicObject state = QueryServiceHelper.queryOne("cas_balancemodel_state", "monthstart, reset",
                new QFilter[]{new QFilter("account", "=", ACCT1), new QFilter("startdate", "=", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"))});
        assertTrue(state.getBoolean("reset"));
        assertEquals(0, new BigDecimal("500").compareTo(state.getBigDecimal("monthstart")));
    }

    @Test
    public void resetJournalGivesTheAuditedResetsOfTheType() throws Exception {
        reset();
        // The key is type_org_account_currency_period: bank type 2, org 100, account 11, currency
        // 1, period 202.
        assertEquals(Collections.singleton("2_100_11_1_" + FEB), BalanceModelBalanceHelper.resetJournal(org(), "2").keySet());
    }

    @Test
    public void resetJournalOfTheCashTypeGivesTheCashResets() throws Exception {
        save(obj("cas_accountcash", 13));
        DynamicObject bill = reset();
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // After the entry switches to cash, the reset is found under type 1 with cash account 13
        // in place of the bank account.
        entry.set("type", "cash");
        entry.set("cash_accountcash", ref("cas_accountcash", 13));
        save(bill);
        assertEquals(Collections.singleton("1_100_13_1_" + FEB), BalanceModelBalanceHelper.resetJournal(org(), "1").keySet());
    }

    @Test
    public void resetFromADayLogsNoResetOfAnotherPeriod() throws Exception {
        reset();
        // The only reset belongs to February, so resetting from 1 January logs nothing.
        BalanceModelBalanceHelper.reset("2", org(), DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"));
        assertEquals("", logs());
    }

    @Test
    public void resetLogsTheOpeningsOfTheType() throws Exception {
        reset();
        save(recInit(FEB));
        // Type 2 with no day logs the bank reset of 1000. Type 3 from 1 February logs the rec
        // init's statement opening of 500.
        BalanceModelBalanceHelper.reset("2", org(), null);
        BalanceModelBalanceHelper.reset("3", org(), DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"));
        assertEquals("RESET:30:1000/0 INIT_STATE:41:500/0", logs());
    }

    /** The balances of account 11's rows for 15 February, after checking their org, account and currency ids. */
    private static String febRows() {
        StringBuilder s = new StringBuilder();
        // Asks for journal balances of account 11 in currency 1 from 15 to 28 February. Each row
        // must belong to org 100, account 11 and currency 1.
        for (Row r : new BalanceModelBalanceHelper().buildBalanceDataSet(BalanceType.JOURNAL, ORG, Collections.singleton(ACCT1), CNY,
                DateUtils.stringToDate("2024-02-15", "yyyy-MM-dd"), DateUtils.stringToDate("2024-02-28", "yyyy-MM-dd"))) {
            assertEquals(Arrays.asList(ORG, ACCT1, CNY), Arrays.asList(r.get("org"), r.get("account"), r.get("currency")));
            s.append(r.getBigDecimal("balance").stripTrailingZeros().toPlainString()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Places the February period in period type 60, the type the org's cash-management init names.
     * The febRows tests set this up before reading rows.
     */
    private static void febInFirstPeriodType() {
        DynamicObject init = obj("cas_cashmgtinit", 50);
        init.set("org", ref("bos_org", ORG));
        init.set("periodtype", obj("bd_periodtype", 60));
        save(obj("bd_periodtype", 60), init);
        DynamicObject feb = ref("bd_period", FEB);
        feb.set("periodtype", ref("bd_periodtype", 60));
        save(feb);
    }

    @Test
    public void buildBalanceDataSetGivesTheJournalsSinceTheMonthStartAndTheOpeningThen() throws Exception {
        febInFirstPeriodType();
        BalanceModelLogHelper.doBalanceModelLog(BusinessDataServiceHelper.load("cas_bankjournal", "id", null), OperateType.ADD);
        // Once every journal is logged and type 2 calculated, two rows come back: the 50 moved
        // since 1 February, and the stored opening of 100 - 30 = 70.
        CalculateBalanceServiceService.getInstance().calculateLog("2");
        assertEquals("50 70", febRows());
    }

    @Test
    public void buildBalanceDataSetWithoutStoredBalancesGivesTheJournalsSinceTheMonthStart() throws Exception {
        febInFirstPeriodType();
        // With no stored balances, only the 50 moved since 1 February comes back.
        assertEquals("50", febRows());
    }

    @Test
    public void checkBalanceFindsTheBalanceEndingOnTheRequestedDay() throws Exception {
        BalanceModelLogHelper.doBalanceModelLog(BusinessDataServiceHelper.load("cas_bankjournal", "id", null), OperateType.ADD);
        CalculateBalanceServiceService.getInstance().calculateLog("2");
        // The 5 January balance of 100 holds until the next journal on 20 January, so a check from
        // 5 to 19 January leaves no account to recalculate.
        BalanceCheckResult result = BalanceModelCheckHelper.checkBalance(CalculateBalanceServiceTest.param("2", ACCT1, "2024-01-05", "2024-01-19"));
        assertTrue(result.getReCalObj().getAccountIds().isEmpty());
    }

    @Test
    public void checkBalanceReportsTheAccountWhoseJournalChanged() throws Exception {
        BalanceModelLogHelper.doBalanceModelLog(BusinessDataServiceHelper.load("cas_bankjournal", "id", null), OperateType.ADD);
        CalculateBalanceServiceService.getInstance().calculateLog("2");
        assertTrue(BalanceModelCheckHelper.checkBalance(CalculateBalanceServiceTest.param("2", ACCT1, "2024-01-05", "2024-01-05")).isCheckOk());
        DynamicObject jan5 = BusinessDataServiceHelper.loadSingle(1L, "cas_bankjournal");
        // The debit changes to 120 but is not logged, so the stored balance stays at 100. The
        // check therefore fails and names account 11 for recalculation.
        jan5.set("debitamount", new BigDecimal("120"));
        save(jan5);
        BalanceCheckResult result = BalanceModelCheckHelper.checkBalance(CalculateBalanceServiceTest.param("2", ACCT1, "2024-01-05", "2024-01-05"));
        assertFalse(result.isCheckOk());
        assertEquals(Collections.singleton(ACCT1), result.getReCalObj().getAccountIds());
    }
}
