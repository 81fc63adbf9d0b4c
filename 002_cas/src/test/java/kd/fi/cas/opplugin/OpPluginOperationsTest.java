/*
 * Runs operation plug-ins through the operation engine against a stub store that is emptied before
 * each test. setUp saves an org, a period and a currency that the bills share. The static helpers
 * save, row, run and messages build, persist and operate on bills, and PaymentOperationsTest
 * imports them as well. The tests cover the audit of reset-opening-balance bills, the
 * duplicate-push check on agent pay bills and the confirm-schedule checks on pay apply bills.
 */
package kd.fi.cas.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Op plug-ins registered in operations.properties, run through the operation engine. */
public class OpPluginOperationsTest {
    /**
     * Base data rebuilt by setUp for every test and referenced by the bills each test builds.
     */
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject cny;

    @Before
    public void setUp() {
        // Empties the stub store so records from an earlier test cannot match this test's queries.
        Store.reset();
        org = save("bd_org", "name", "Org A");
        period = save("bd_period");
        cny = save("bd_currency");
    }

    /**
     * Takes alternating field names and values, so save("bd_org", "name", "Org A") sets one field
     * and then persists the object; an odd count of values fails at values[i + 1].
     */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Adds a row to the named entry collection of a bill without saving it, so the caller must
     * save the bill afterwards.
     */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            r.set((String) values[i], values[i + 1]);
        }
        return r;
    }

    /**
     * Passes only primary keys, so the engine works on what the store holds for those ids; changes
     * that were set but not saved do not reach the operation.
     */
    public static OperationResult run(String opKey, String entity, DynamicObject... bills) {
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    /**
     * Flattens every error and validation entry to its text in the result's order, because the
     * tests compare exact lists.
     */
    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Always adds one cash row with discarded set to false, and adds a bank row only when bank is
     * not null.
     */
    private DynamicObject resetBill(String status, DynamicObject cash, BigDecimal cashBalance, DynamicObject bank, BigDecimal bankBalance) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_resetinitbalance");
        bill.set("billstatus", status);
        bill.set("org", org);
        bill.set("resetinitbalperiod", period);
        bill.set("modifytime", new java.util.Date());
        row(bill, "entryentity", "type", "cash", "cash_accountcash", cash, "currency", cny, "initbalance", cashBalance, "discarded", false);
        if (bank != null) {
            row(bill, "entryentity", "type", "bank", "bank_accountbank", bank, "currency", cny, "initbalance", bankBalance);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * The older balance row belongs to no period, so the audit has to create this period's bank
     * row from the reset bill.
     */
    @Test
    public void auditOfResetBillSetsOpeningBalancesAndDiscardsTheEarlierReset() {
        DynamicObject cash = save("cas_accountcash");
        DynamicObject bank = save("bd_accountbanks", "openorg", org);
        DynamicObject init = save("cas_cashmgtinit", "org", org, "isfinishinit", true, "resetbalance", false);
        // an older balance row of another period gives the balance its bank and year fields
        save("cas_journalbalance", "org", org, "accountbank", bank, "type", "2", "openorg", org, "yearstart", BigDecimal.ZERO,
                "yeardebit", BigDecimal.ZERO, "yearcredit", BigDecimal.ZERO, "yearbalance", BigDecimal.ZERO);
        // This period's cash balance row: start 500, debit 300, credit 100.
        DynamicObject cashBalance = save("cas_journalbalance", "org", org, "period", period, "accountcash", cash, "currency", cny,
                "type", "1", "monthstart", new BigDecimal("500"), "monthdebit", new BigDecimal("300"), "monthcredit", new BigDecimal("100"));
        // An already audited reset on the same cash account, whose row the new audit is expected
        // to mark discarded.
        DynamicObject earlier = resetBill("C", cash, new BigDecimal("500"), null, null);
        DynamicObject bill = resetBill("B", cash, new BigDecimal("1000"), bank, new BigDecimal("2000"));

        OperationResult result = run("audit", "cas_resetinitbalance", bill);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject storedInit = BusinessDataServiceHelper.loadSingle(init.getPkValue(), "cas_cashmgtinit");
        assertTrue(storedInit.getBoolean("resetbalance"));
        assertEquals(period.getPkValue(), storedInit.getDynamicObject("resetbalperiod").getPkValue());
        DynamicObject storedCash = BusinessDataServiceHelper.loadSingle(cashBalance.getPkValue(), "cas_journalbalance");
        // The reset replaces the month start with the bill's 1000 cash balance.
        assertEquals(0, new BigDecimal("1000").compareTo(storedCash.getBigDecimal("monthstart")));
        // The balance is recomputed from the new start: 1000 + 300 - 100 = 1200.
        assertEquals(0, new BigDecimal("1200").compareTo(storedCash.getBigDecimal("monthbalance")));
        DynamicObject[] bankRows = BusinessDataServiceHelper.load("cas_journalbalance", "id,yearbalance,monthbalance,openorg",
                new QFilter[]{new QFilter("period", "=", period.getPkValue()), new QFilter("type", "=", "2")});
        // Exactly one bank row exists for the period, the one the audit created with the bill's
        // 2000 as its year balance.
        assertEquals(1, bankRows.length);
        assertEquals(0, new BigDecimal("2000").compareTo(bankRows[0].getBigDecimal("yearbalance")));
        assertEquals(org.getPkValue(), bankRows[0].getDynamicObject("openorg").getPkValue());
        DynamicObject storedEarlier = BusinessDataServiceHelper.loadSingle(earlier.getPkValue(), "cas_resetinitbalance");
        assertTrue(storedEarlier.getDynamicObjectCollection("entryentity").get(0).getBoolean("discarded"));
        // The audit also moves the bill itself from status B to C.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_resetinitbalance").getString("billstatus"));
    }

    @Test
    public void batchAuditOfTwoResetBillsOfOnePeriodDiscardsTheAccountsOfBothInTheEarlierReset() {
        DynamicObject cash = save("cas_accountcash");
        DynamicObject bank = save("bd_accountbanks", "openorg", org);
        save("cas_cashmgtinit", "org", org);
        DynamicObject earlier = resetBill("C", cash, new BigDecimal("500"), bank, new BigDecimal("600"));
        DynamicObject first = resetBill("B", cash, new BigDecimal("1000"), null, null);
        // The second bill resets a new cash account, so it overlaps the earlier reset only through
        // the bank account, while the first bill overlaps only through the cash account.
        DynamicObject second = resetBill("B", save("cas_accountcash"), new BigDecimal("10"), bank, new BigDecimal("2000"));

        assertTrue(run("audit", "cas_resetinitbalance", first, second).isSuccess());

        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(earlier.getPkValue(), "cas_resetinitbalance").getDynamicObjectCollection("entryentity");
        // Both rows of the earlier reset end up discarded, which takes accounts from both bills of
        // the batch.
        assertEquals(Arrays.asList(true, true), rows.stream().map(r -> r.getBoolean("discarded")).collect(Collectors.toList()));
    }

    @Test
    public void agentPayBillSaveAndSubmitPushTheRepayToTheDuplicateCheck() {
        // Duplicate-check setting that compares the header totalamount of pushed agent pay bills,
        // which find their source through sourcebillid, with the source's totalamount.
        save("cas_duplicateset", "verid", 1, "sbilltype", "cas_agentpaybill", "spushentity", "head", "stotalfield", "totalamount",
                "spushfield", "totalamount", "tbilltype", "cas_agentpaybill", "tpusedentity", "head", "tpusedfield", "totalamount",
                "tsidpos", "head", "tsidfield", "sourcebillid");
        // The source bill has 500 to push from.
        DynamicObject failed = save("cas_agentpaybill", "billstatus", "D", "totalamount", new BigDecimal("500"));
        DynamicObject repay1 = save("cas_agentpaybill", "billstatus", "A", "totalamount", new BigDecimal("300"),
                "sourcebilltype", "repay", "sourcebillid", failed.getPkValue());

        // The first repayment of 300 fits within 500, so its save succeeds and the bill gets a
        // duplicate-set number.
        OperationResult saved = run("save", "cas_agentpaybill", repay1);
        DynamicObject repay2 = save("cas_agentpaybill", "billstatus", "A", "totalamount", new BigDecimal("300"),
                "sourcebilltype", "repay", "sourcebillid", failed.getPkValue());
        // A second 300 would bring the pushed total to 600, over the source's 500.
        OperationResult submitted = run("submit", "cas_agentpaybill", repay2);

        assertTrue(saved.isSuccess());
        assertFalse(BusinessDataServiceHelper.loadSingle(repay1.getPkValue(), "cas_agentpaybill").getString("duplicatesetnumber").isEmpty());
        assertFalse(submitted.isSuccess());
        // The message shows source 500, already pushed 300 and this push 300.
        assertEquals(Collections.singletonList("源单" + failed.getPkValue() + "的下推金额超出：源单金额500，已下推300，本次300。"), messages(submitted));
        // The refused submit leaves the bill in draft status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(repay2.getPkValue(), "cas_agentpaybill").getString("billstatus"));
    }

    /**
     * Builds a saved pay apply bill with one apply row and one pay-info row of 100 each, using the
     * given settlement type, payer account and payment channel.
     */
    private DynamicObject payApply(DynamicObject settleType, DynamicObject account, String channel) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        bill.set("billstatus", "A");
        bill.set("invalidflag", false);
        bill.set("paidstatus", "A");
        bill.set("payorg", org);
        bill.set("payeecurrency", cny);
        row(bill, "cas_payapplyentry", "e_chgstatus", "A", "e_payeeamount", new BigDecimal("100"));
        row(bill, "cas_payinfo", "entry_paystatus", "A", "entry_payeeamount", new BigDecimal("100"), "entry_settlementtype", settleType,
                "entry_payeraccbank", account, "entry_paymentchannel", channel);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    public void confirmScheduleRefusesARowWithoutPaymentChannelOrWithAnAccountThePayOrgMayNotUse() {
        DynamicObject settleType = save("bd_settlementtype", "settlementtype", "3");
        DynamicObject account = save("bd_accountbanks", "acctstatus", "normal");
        // This account lists the currency and the bill's org as a use-org; otherOrgs below lists
        // the currency but no use-org.
        row(account, "currency", "fbasedataid", cny, "fbasedataid_id", cny.getPkValue());
        row(account, "useorg", "fbasedataid", org);
        DynamicObject otherOrgs = save("bd_accountbanks", "acctstatus", "normal");
        row(otherOrgs, "currency", "fbasedataid", cny, "fbasedataid_id", cny.getPkValue());
        // Saves again because row only adds rows in memory.
        SaveServiceHelper.save(new DynamicObject[]{account, otherOrgs});
        DynamicObject good = payApply(settleType, account, "counter");
        DynamicObject bad = payApply(settleType, account, "");
        DynamicObject notShared = payApply(settleType, otherOrgs, "counter");

        OperationResult result = run("comfirmsche", "cas_payapplybill", good, bad, notShared);

        // Only the bill with a channel and an account the pay org may use is scheduled. The
        // messages come in the order of the bills: the empty channel first, then the account that
        // is not shared.
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("当前单的付款明细分录第 1 行：支付渠道为空，不允许进行排款操作",
                "当前单的付款明细分录第 1 行：付款帐号使用组织不为付款组织或币别不包含收款币别或账户状态为非正常的银行账号，不允许进行排款操作"), messages(result));
    }
}
