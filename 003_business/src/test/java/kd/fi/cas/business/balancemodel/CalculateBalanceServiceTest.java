/*
 * Tests CalculateBalanceServiceService on the shared fixture. setUp seeds the data, logs every
 * bank journal and calculates type 2, so each test starts from stored balances with no pending log
 * rows. openings reads month-start balances from getBalances under the key org_account_currency.
 * pendingLogs counts log rows still at status 0.
 */
package kd.fi.cas.business.balancemodel;

import static kd.fi.cas.business.balancemodel.BalanceModelData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.balancemodel.up.HisBalanceModelUpService;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.DateUtils;

public class CalculateBalanceServiceTest {
    private final CalculateBalanceServiceService service = CalculateBalanceServiceService.getInstance();

    @Before
    public void setUp() throws Exception {
        seed();
        BalanceModelLogHelper.doBalanceModelLog(BusinessDataServiceHelper.load("cas_bankjournal", "id", null), OperateType.ADD);
        service.calculateLog("2");
    }

    /**
     * BalanceModelHelperTest also uses this to build check requests. The account set is mutable.
     */
    static RequestBalanceParameter param(String type, long acct, String start, String end) {
        RequestBalanceParameter p = new RequestBalanceParameter();
        p.setOrgId(ORG);
        p.setAccountIds(new HashSet<>(Collections.singleton(acct)));
        p.setCurrencyId(CNY);
        p.setType(type);
        p.setStartDate(DateUtils.stringToDate(start, "yyyy-MM-dd"));
        p.setEndDate(DateUtils.stringToDate(end, "yyyy-MM-dd"));
        return p;
    }

    /** The opening balance of each month asked for, latest month first. */
    private String openings(long acct, String start, String end) throws Exception {
        // The key is org_account_currency, for example 100_11_1.
        ResponseBalance r = service.getBalances(param("2", acct, start, end), "2").get(ORG + "_" + acct + "_" + CNY);
        StringBuilder s = new StringBuilder();
        r.getBalances().forEach(b -> s.append(b.getMonthStart().stripTrailingZeros().toPlainString()).append(' '));
        return s.toString().trim();
    }

    private static int pendingLogs() {
        try (DataSet ds = DB.queryDataSet("t", DBRouteConst.cas, "select fid from t_cas_balancemodel_log where fstatus = ?", new Object[]{"0"})) {
            int n = 0;
            for (Object ignored : ds) {
                n++;
            }
            return n;
        }
    }

    @Test
    public void calculateLogFoldsTheLoggedJournalsIntoDayBalances() {
        assertEquals(0, pendingLogs());
        // The 20 January row starts from 100, left by the 5 January debit. It ends at 70 after the
        // credit of 30 and stays valid until the next journal on 10 February.
        DynamicObject jan20 = QueryServiceHelper.queryOne("cas_balancemodel_journal", "monthstart, monthbalance, stroke, enddate",
                new QFilter[]{new QFilter("account", "=", ACCT1), new QFilter("startdate", "=", DateUtils.stringToDate("2024-01-20", "yyyy-MM-dd"))});
        assertEquals(0, new BigDecimal("100").compareTo(jan20.getBigDecimal("monthstart")));
        assertEquals(0, new BigDecimal("70").compareTo(jan20.getBigDecimal("monthbalance")));
        assertEquals(DateUtils.stringToDate("2024-02-10", "yyyy-MM-dd"), jan20.getDate("enddate"));
    }

    @Test
    public void getBalancesGivesEachMonthsOpeningCarriedForward() throws Exception {
        // Account 11 opens February at 70 and January at 0. Account 12 opens March at 200 - 20 =
        // 180.
        assertEquals("70 0", openings(ACCT1, "2024-01-01", "2024-02-28"));
        assertEquals("180", openings(ACCT2, "2024-03-01", "2024-03-31"));
    }

    @Test
    public void getBalancesOfSeveralRequestsGivesEveryAccountOfTheirOrgs() throws Exception {
        // A single request for account 11 still returns both accounts of org 100. Account 11 opens
        // March at 100 - 30 + 50 = 120.
        Map<String, ResponseBalance> all = service.getBalances(Arrays.asList(param("2", ACCT1, "2024-03-01", "2024-03-31")), "2");
        assertEquals(new HashSet<>(Arrays.asList("100_11_1", "100_12_1")), all.keySet());
        assertEquals(0, new BigDecimal("120").compareTo(all.get("100_11_1").getBalances().get(0).getMonthStart()));
    }

    @Test
    public void reCalculateAfterAChangedJournalGivesTheNewBalance() throws Exception {
        DynamicObject feb10 = BusinessDataServiceHelper.loadSingle(3L, "cas_bankjournal");
        // The 10 February debit changes from 50 to 80 without being logged, so March stays at 120
        // until reCalculate raises it to 150. Account 12 stays at 180.
        feb10.set("debitamount", new BigDecimal("80"));
        BalanceModelData.save(feb10);
        assertEquals("120", openings(ACCT1, "2024-03-01", "2024-03-31"));
        service.reCalculate(param("2", ACCT1, "2024-01-01", "2024-03-31"));
        assertEquals("150", openings(ACCT1, "2024-03-01", "2024-03-31"));
        assertEquals("180", openings(ACCT2, "2024-03-01", "2024-03-31"));
    }

    @Test
    public void reCalculateThrowsWhatFailsIt() {
        // Renaming the log table makes reCalculate fail. The finally block restores the name so
        // later seeds can still clear the table.
        DB.execute(DBRouteConst.cas, "alter table t_cas_balancemodel_log rename to t_cas_balancemodel_log_off", null);
        try {
            service.reCalculate(param("2", ACCT1, "2024-01-01", "2024-03-31"));
            fail("the failure went unreported");
        } catch (Exception expected) {
            // the log table is gone
        } finally {
            DB.execute(DBRouteConst.cas, "alter table t_cas_balancemodel_log_off rename to t_cas_balancemodel_log", null);
        }
    }

    @Test
    public void doInitOrAntiInitSetsTheLoggedResetAsOpening() throws Exception {
        BalanceModelLogHelper.doBalanceModelLog(new DynamicObject[]{reset()}, OperateType.ADD);
        // The reset sets February's opening to 1000 and March's to 1000 + 50 = 1050, and the
        // reset's log row is no longer pending.
        service.doInitOrAntiInit();
        assertEquals("1050 1000", openings(ACCT1, "2024-02-01", "2024-03-31"));
        assertEquals(0, pendingLogs());
    }

    @Test
    public void upgradeBalanceBuildsTheModelFromHistoryWithTheResets() {
        reset();
        // With the reset saved, the upgrade rebuilds balances from history. The statements give
        // 100 + 50 = 150 by 11 February, and account 11's February journal row is flagged reset
        // with an opening of 1000.
        String result = new HisBalanceModelUpService().upgradeBalance();
        assertEquals("SUCCESS", JSON.parseObject(result).getString("statusCode"));
        DynamicObject state = QueryServiceHelper.queryOne("cas_balancemodel_state", "monthbalance",
                new QFilter[]{new QFilter("startdate", "=", DateUtils.stringToDate("2024-02-11", "yyyy-MM-dd"))});
        assertEquals(0, new BigDecimal("150").compareTo(state.getBigDecimal("monthbalance")));
        DynamicObject feb = QueryServiceHelper.queryOne("cas_balancemodel_journal", "monthstart, reset",
                new QFilter[]{new QFilter("account", "=", ACCT1), new QFilter("startdate", "=", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"))});
        assertTrue(feb.getBoolean("reset"));
        assertEquals(0, new BigDecimal("1000").compareTo(feb.getBigDecimal("monthstart")));
    }
}
