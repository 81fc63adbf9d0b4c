/*
 * Runs pay bill operations (cancel pay, save, submit, push to internal settlement) and FX bill
 * submits through the operation engine on the stub store. Each test starts with an empty store and
 * no org parameters, then sets only the parameters it needs through Params.put. setUp saves an
 * org, a currency, a bank account and a finished cashier initialisation for that org. payBill and
 * exchangeBill build and save the bills, and the shared helpers from OpPluginOperationsTest run
 * operations and collect their messages.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.row;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.run;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** The pay bill's cancel pay, save/submit and internal-settlement operations, and the FX bill's submit, through the engine. */
public class PaymentOperationsTest {
    private DynamicObject org;
    private DynamicObject cny;
    /**
     * A normal bank account without bank interface or linked pay; several tests change its fields
     * and save it again.
     */
    private DynamicObject bank;

    @Before
    public void setUp() {
        Store.reset();
        // Clears org parameters put by an earlier test so they cannot change this test's checks.
        Params.clear();
        org = save("bos_org", "name", "Org A");
        cny = save("bd_currency", "name", "CNY");
        DynamicObject period = save("bd_period", "begindate", date("2024-05-01"));
        // Marks the org's cashier initialisation as finished; the FX test shows an org without
        // this record being refused.
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "currentperiod", period);
        bank = save("bd_accountbanks", "acctstatus", "normal", "issetbankinterface", false, "islinkpay", false);
    }

    private static java.util.Date date(String text) {
        return kd.fi.cas.util.DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * The bill number is "FK-" plus the amount, so BigDecimal.ONE gives FK-1, which the expected
     * messages rely on. The extra values are name/value pairs set after the defaults, and the
     * single entry row carries the amount as both actual and payable.
     */
    private DynamicObject payBill(String status, BigDecimal amount, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FK-" + amount);
        bill.set("billstatus", status);
        bill.set("org", org);
        bill.set("actpayamt", amount);
        bill.set("totalpayamt", amount);
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        row(bill, "entry", "e_actamt", amount, "e_payableamt", amount);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject load(DynamicObject o) {
        // Reloads by key and entity name; the cancel-pay test expects null for a bill the
        // operation deleted.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    private static boolean exists(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    public void cancelPayResetsThePaidBillDeletesItsReceiptAndJournalAndRefusesTheOthers() {
        DynamicObject paid = payBill("D", new BigDecimal("100"), "cashier", 1L);
        DynamicObject receipt = save("cas_recbill", "billno", "SK-1", "billstatus", "A");
        // Records a link from the pay bill to the receipt so cancel pay can find the downstream
        // receipt.
        Links.add("cas_paybill", paid.getPkValue(), "cas_recbill", receipt.getPkValue());
        save("cas_bankjournal", "sourcebillid", paid.getPkValue(), "creditamount", new BigDecimal("100"), "ischeck", false);
        DynamicObject audited = payBill("C", new BigDecimal("1"));
        DynamicObject withReceipt = payBill("D", new BigDecimal("2"));
        Links.add("cas_paybill", withReceipt.getPkValue(), "cas_recbill", save("cas_recbill", "billno", "SK-2", "billstatus", "C").getPkValue());
        DynamicObject checked = payBill("D", new BigDecimal("3"));
        // A journal already checked against a bank statement, which blocks cancel pay for its
        // bill.
        save("cas_bankjournal", "billno", "RJ-3", "sourcebillid", checked.getPkValue(), "ischeck", true);

        // The four bills cover the cases in turn: paid with a draft receipt, audited but not paid,
        // with an audited receipt, and with a checked journal.
        OperationResult result = run("cancelpay", "cas_paybill", paid, audited, withReceipt, checked);

        assertEquals(Collections.singletonList(paid.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("FK-1：只有已付款状态的付款单允许取消付款！",
                "FK-2：付款单生成的收款单SK-2不是暂存状态，不能取消付款，请先反向操作该收款单。",
                "日记账RJ-3已与银行对账单勾对，不能取消登账。"), messages(result));
        assertEquals("C", load(paid).getString("billstatus"));
        // Besides returning to status C, the cancelled bill loses its cashier, its draft receipt
        // and its journal, while the refused checked bill stays paid.
        assertNull(load(paid).getDynamicObject("cashier"));
        assertNull(load(receipt));
        assertFalse(exists("cas_bankjournal", "sourcebillid", paid.getPkValue()));
        assertEquals("D", load(checked).getString("billstatus"));
    }

    @Test
    public void cancelPayWithRedReversalBooksAJournalThatOffsetsThePayment() {
        // With these two org parameters, cancel pay produces a red reversal bill instead of simply
        // undoing the payment.
        Params.put("cas", (Long) org.getPkValue(), "cs116", "2");
        Params.put("cas", (Long) org.getPkValue(), "journalmode", "bill");
        DynamicObject paid = payBill("D", new BigDecimal("100"), "payeracctbank", bank, "dpcurrency", cny, "basecurrency", cny,
                "dpexchangerate", BigDecimal.ONE, "bizdate", date("2024-05-06"));
        save("cas_bankjournal", "sourcebilltype", "cas_paybill", "sourcebillid", paid.getPkValue(), "creditamount", new BigDecimal("100"));

        assertTrue(run("cancelpay", "cas_paybill", paid).isSuccess());

        DynamicObject[] reds = BusinessDataServiceHelper.load("cas_paybill", "id,actpayamt,hotaccount",
                new QFilter[]{new QFilter("sourcebillid", "=", String.valueOf(paid.getPkValue()))});
        assertEquals(1, reds.length);
        // The reversal carries the paid 100 negated, and its own journal has a credit of -100 that
        // offsets the original.
        assertEquals(0, new BigDecimal("-100").compareTo(reds[0].getBigDecimal("actpayamt")));
        DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "id,creditamount",
                new QFilter[]{new QFilter("sourcebillid", "=", reds[0].getPkValue())});
        assertEquals(0, new BigDecimal("-100").compareTo(journals[0].getBigDecimal("creditamount")));
        assertEquals("1", load(paid).getString("hotaccount"));
    }

    @Test
    public void cancelPayOfABillWithAnApplyOrgCancelsItsSourcePayBill() {
        DynamicObject source = payBill("D", new BigDecimal("30"));
        // A bill with an apply org and a pay bill as its source; cancelling it also moves the
        // source from paid D back to C.
        DynamicObject bill = payBill("D", new BigDecimal("31"), "applyorg", org, "sourcebilltype", "cas_paybill", "sourcebillid", source.getPkValue());

        assertTrue(run("cancelpay", "cas_paybill", bill).isSuccess());

        assertEquals("C", load(bill).getString("billstatus"));
        assertEquals("C", load(source).getString("billstatus"));
    }

    @Test
    public void cancelPayOfADraftBillTellsTheLedgerTheEndorsementIsUndone() {
        DynamicObject draft = save("cdm_draftbillf7", "amount", new BigDecimal("1000"));
        DynamicObject settleType = save("bd_settlementtype", "settlementtype", "5");
        // Pays 600 of a draft worth 1000 through settlement type "5".
        DynamicObject bill = payBill("D", new BigDecimal("600"), "settletype", settleType);
        row(bill, "draftbill", "fbasedataid", draft, "fbasedataid_id", draft.getPkValue());
        row(bill, "cas_draftinfo", "draftbillinfo", draft, "transamount", new BigDecimal("600"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        assertTrue(run("cancelpay", "cas_paybill", bill).isSuccess());

        DynamicObject[] logs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,operatetype,lockedamount",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        // Cancel writes a draft log entry with operate type "cancelcomplete" for the 600 that was
        // used.
        assertEquals("cancelcomplete", logs[0].getString("operatetype"));
        assertEquals(0, new BigDecimal("600").compareTo(logs[0].getBigDecimal("lockedamount")));
    }

    @Test
    public void cancelPayOfABillSplitIntoTwoAllocationsGoesThrough() {
        DynamicObject paid = payBill("D", new BigDecimal("100"));
        // Two allocation records point to the same bill, and cancel pay must still succeed with no
        // messages.
        save("cdm_draftallocation", "sourcebillid", paid.getPkValue());
        save("cdm_draftallocation", "sourcebillid", paid.getPkValue());

        assertTrue(messages(run("cancelpay", "cas_paybill", paid)).isEmpty());
        assertEquals("C", load(paid).getString("billstatus"));
    }

    @Test
    public void saveOfABillFromAManualBorrowingStillSchedulesTheBillsAfterIt() {
        // The pay apply source has a bill type whose number is "ap_payapply_BT_manual".
        DynamicObject apply = save("ap_payapply", "billtype", save("bos_billtype", "number", "ap_payapply_BT_manual"));
        DynamicObject manual = payBill("A", BigDecimal.ONE, "iswaitsche", true, "sourcebilltype", "ap_payapply", "sourcebillid", apply.getPkValue());
        DynamicObject waiting = payBill("A", BigDecimal.TEN, "iswaitsche", true, "sourcebilltype", "er_tripreimbursebill");

        assertTrue(run("save", "cas_paybill", manual, waiting).isSuccess());

        // Saving the manual-source bill clears its waiting flag, while the other waiting bill in
        // the same batch still gets a schedule id on its entry.
        assertFalse(load(manual).getBoolean("iswaitsche"));
        assertTrue(load(waiting).getDynamicObjectCollection("entry").get(0).getLong("e_scheid") != 0);
    }

    @Test
    public void supplementaryContractSaveRefusesEveryBillWhosePaidAmountChanged() {
        DynamicObject first = payBill("A", BigDecimal.ONE);
        DynamicObject second = payBill("A", BigDecimal.TEN);
        // Changes the paid amounts only in memory; the objects themselves are passed to
        // executeOperate below, so the changes reach the operation.
        first.set("actpayamt", new BigDecimal("2"));
        second.set("actpayamt", new BigDecimal("11"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("save_issupplecontract", "true");

        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{first, second}, option);

        // Each bill is refused with its original amount formatted to two decimals: 1 becomes 1.00
        // and 10 becomes 10.00.
        assertEquals(Arrays.asList("修改后的实付金额数值与原来金额数值【1.00】不一致,不能保存", "修改后的实付金额数值与原来金额数值【10.00】不一致,不能保存"),
                messages(result));
    }

    @Test
    public void saveRefusesAVirtualSettlementBillWithARealAccountBesideOneWithAVirtualAccount() {
        DynamicObject virtual = save("bd_settlementtype", "settlementtype", "7");
        bank.set("isvirtual", false);
        DynamicObject good = payBill("A", BigDecimal.ONE, "settletype", virtual, "payeracctbank", save("bd_accountbanks", "isvirtual", true));
        // Uses the same virtual settlement type with the setUp bank account, so only this bill
        // draws the single message.
        DynamicObject bad = payBill("A", BigDecimal.TEN, "settletype", virtual, "payeracctbank", bank);

        assertEquals(Collections.singletonList("虚拟结算方式只能选择虚拟银行账户"), messages(run("save", "cas_paybill", good, bad)));
    }

    @Test
    public void submitOfABankInterfaceBillRefusesAMissingReceivingBankNumberWhenTheOrgAsksForIt() {
        // With this org parameter on, a bank-interface bill needs a receiving bank number, and the
        // bill below has none.
        Params.put("cas", (Long) org.getPkValue(), "cs125", Boolean.TRUE);
        DynamicObject bill = payBill("A", BigDecimal.ONE, submittable());
        bank.set("issetbankinterface", true);
        bill.set("paymentchannel", "bei");
        bill.set("usage", "rent");
        bill.set("recaccbankname", "Org A");
        bill.set("payeebankname", "Bank A");
        // Saves the bank together with the bill so the bank-interface flag is stored before
        // submit.
        SaveServiceHelper.save(new DynamicObject[]{bank, bill});

        assertEquals(Collections.singletonList("单号FK-1的付款单支付渠道为银企互联，收款行行号不能为空，请补充。"),
                messages(run("submit", "cas_paybill", bill)));
    }

    @Test
    public void submitOfAWaitingBillKeepsItWaitingWithOneLinkedScheduleBillPerEntry() {
        // Org parameter "psd001" for the payment schedule app is switched on for this submit.
        Params.put("psd", (Long) org.getPkValue(), "psd001", Boolean.TRUE);
        DynamicObject bill = payBill("A", new BigDecimal("11"), submittable());
        bill.set("iswaitsche", true);
        bill.set("sourcebilltype", "er_tripreimbursebill");
        // Splits the 11 into entries of 10 and 1 so the entries still add up to the header amount
        // that submit checks.
        bill.getDynamicObjectCollection("entry").get(0).set("e_actamt", BigDecimal.TEN);
        row(bill, "entry", "e_actamt", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        OperationResult result = run("submit", "cas_paybill", bill);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject stored = load(bill);
        // Submit leaves the bill waiting and in draft status A, with each entry linked to its own
        // schedule bill.
        assertTrue(stored.getBoolean("iswaitsche"));
        assertEquals("A", stored.getString("billstatus"));
        for (DynamicObject entry : stored.getDynamicObjectCollection("entry")) {
            long scheId = entry.getLong("e_scheid");
            DynamicObject schedule = BusinessDataServiceHelper.loadSingle(scheId, "psd_schedulebill");
            // Each schedule bill's first row points back to the pay entry, and link tracking shows
            // the pay bill as its only source.
            assertEquals(entry.getPkValue(), schedule.getDynamicObjectCollection("entrys").get(0).getLong("e_payentryid"));
            assertEquals(Collections.singleton(stored.getPkValue()),
                    BFTrackerServiceHelper.findSourceBills("psd_schedulebill", new Long[]{scheId}).get("cas_paybill"));
        }
        String first = BusinessDataServiceHelper.loadSingle(stored.getDynamicObjectCollection("entry").get(0).getLong("e_scheid"),
                "psd_schedulebill").getString("billno");
        // A second submit is refused because schedule bills already exist; the message names the
        // first entry's schedule bill.
        assertEquals(Collections.singletonList("【FK-11】待排程付款单存在下游的付款排程单【" + first + "】，不能进行此操作。"),
                messages(run("submit", "cas_paybill", bill)));
    }

    @Test
    public void saveRefusesAWaitingBillWithAScheduleBillAndBillsTheValidatorsCatch() {
        DynamicObject waiting = payBill("A", BigDecimal.ONE, "iswaitsche", true, "sourcebilltype", "er_tripreimbursebill");
        DynamicObject schedule = save("psd_schedulebill", "billno", "PS-1");
        // A schedule row whose e_payid points at the waiting bill, which is enough to block saving
        // it.
        row(schedule, "entrys", "e_payid", waiting.getPkValue(), "e_billtype", "schebill");
        SaveServiceHelper.save(new DynamicObject[]{schedule});
        DynamicObject noOrg = payBill("A", BigDecimal.TEN);
        noOrg.set("org", null);
        SaveServiceHelper.save(new DynamicObject[]{noOrg});
        DynamicObject twoAccounts = payBill("A", new BigDecimal("11"), "payeracctbank", bank, "payeracctcash", save("cas_accountcash"));

        assertEquals(Collections.singletonList("【FK-1】待排程付款单存在下游的付款排程单【PS-1】，不能进行此操作。"),
                messages(run("save", "cas_paybill", waiting)));
        OperationResult result = run("save", "cas_paybill", noOrg, twoAccounts);
        // The expected order puts the two-accounts message before the missing-org message,
        // although noOrg is passed first, so the message order here is not the order of the bills.
        assertEquals(Arrays.asList("银行账号和现金账号不能同时存在", "FK-10：付款组织不能为空。"), messages(result));
    }

    @Test
    public void saveOfADraftBillLocksTheDraftAndKeepsTheLogId() {
        DynamicObject draft = save("cdm_draftbillf7", "amount", new BigDecimal("1000"));
        DynamicObject bill = payBill("A", new BigDecimal("400"), "settletype", save("bd_settlementtype", "settlementtype", "5"));
        row(bill, "draftbill", "fbasedataid", draft, "fbasedataid_id", draft.getPkValue());
        row(bill, "cas_draftinfo", "draftbillinfo", draft, "transamount", new BigDecimal("400"));
        SaveServiceHelper.save(new DynamicObject[]{bill});

        assertTrue(run("save", "cas_paybill", bill).isSuccess());

        DynamicObject log = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,lockedamount",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())})[0];
        // Saving locks 400 of the draft in a log record, and the log's id is written back to the
        // draft row as a string.
        assertEquals(0, new BigDecimal("400").compareTo(log.getBigDecimal("lockedamount")));
        assertEquals(String.valueOf(log.getPkValue()),
                load(bill).getDynamicObjectCollection("cas_draftinfo").get(0).getString("draftbilllogid"));

        DynamicObject edited = load(bill);
        edited.getDynamicObjectCollection("cas_draftinfo").get(0).set("transamount", new BigDecimal("420"));
        // Saving an edit to 420 updates the same log record rather than adding one.
        assertTrue(OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{edited}, OperateOption.create()).isSuccess());
        assertEquals(0, new BigDecimal("420").compareTo(load(log).getBigDecimal("lockedamount")));
    }

    /** The fields a pay bill needs to pass the submit checks. */
    private Object[] submittable() {
        // Adds a currency row to the shared bank and saves it on every call, so a test calls this
        // once and reuses the array for all its bills.
        row(bank, "currency", "fbasedataid", cny, "fbasedataid_id", cny.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bank});
        // Returns name/value pairs for payBill, including the bank prepared above as the payer
        // account.
        return new Object[]{"paymenttype", save("cas_paymenttype", "biztype", "201"), "paymentchannel", "counter",
                "settletype", save("bd_settlementtype", "settlementtype", "3"), "payeracctbank", bank, "payerbank", save("bd_finorginfo"),
                "currency", cny, "payeetype", "bos_org", "payee", 1L, "payeename", "Org A"};
    }

    @Test
    public void submitRefusesABillWhoseEntriesDoNotAddUpToItsAmount() {
        Object[] fields = submittable();
        DynamicObject good = payBill("A", new BigDecimal("100"), fields);
        DynamicObject bad = payBill("A", new BigDecimal("90"), fields);
        // The bad bill's entries become 90 + 1 = 91 against a header of 90.
        row(bad, "entry", "e_actamt", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{bad});

        OperationResult result = run("submit", "cas_paybill", good, bad);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("付款金额与明细分录中金额之和不一致，请检查修改后再提交。"), messages(result));
        // The bill that passes moves from status A to submitted status B.
        assertEquals("B", load(good).getString("billstatus"));
    }

    @Test
    public void pushToInternalSettlementRefusesACrossCurrencyBillAndAnAccountTheOrgMayNotUse() {
        // Org parameter "tm018" from the treasury app is switched on before pushing to internal
        // settlement.
        Params.put("tmc", (Long) org.getPkValue(), "tm018", Boolean.TRUE);
        // A finance institution of type "1" that both accounts below belong to; inner belongs to
        // the bill's org and othersOwn to another org.
        DynamicObject centre = save("bd_finorginfo", "finorgtype", save("bd_finorgtype", "type", "1"));
        DynamicObject inner = save("bd_accountbanks", "acctstatus", "normal", "bank", centre, "islinkpay", false, "company", org);
        DynamicObject othersOwn = save("bd_accountbanks", "acctstatus", "normal", "bank", centre, "islinkpay", false,
                "company", save("bos_org", "name", "Org B"));
        Object[] fields = {"payeracctbank", inner, "recbanknumber", "102", "payeename", "Org A", "recaccbankname", "Org A", "payeebanknum", "6222"};
        // All three bills are audited (status C) and carry the same payee and account fields, so
        // each refusal comes from the field changed below.
        DynamicObject good = payBill("C", BigDecimal.ONE, fields);
        DynamicObject crossCurrency = payBill("C", BigDecimal.TEN, fields);
        crossCurrency.set("isdiffcur", true);
        DynamicObject notUsable = payBill("C", new BigDecimal("2"), fields);
        notUsable.set("payeracctbank", othersOwn);
        SaveServiceHelper.save(new DynamicObject[]{crossCurrency, notUsable});

        OperationResult result = run("paypushifm", "cas_paybill", good, crossCurrency, notUsable);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("内部金融暂不支持异币别支付处理，请确认后再操作!", "当前组织没有该账户的使用权限。"), messages(result));
    }

    private DynamicObject exchangeBill(DynamicObject billOrg, DynamicObject buying, BigDecimal buyingAmount, BigDecimal matched) {
        DynamicObject usd = save("bd_currency", "name", "USD");
        // Each call saves a new USD currency that serves as the buying currency unless one is
        // given; the selling currency is always CNY and both local amounts are 700.
        return save("cas_exchangebill", "billno", "WH-1", "billstatus", "A", "bizdate", date("2024-05-06"), "org", billOrg,
                "buyingcurrency", buying == null ? usd : buying, "sellingcurrency", cny, "buyingamount", buyingAmount, "buymatchamount", matched,
                "buyinglocalamount", new BigDecimal("700"), "sellinglocalamount", new BigDecimal("700"));
    }

    @Test
    public void submitOfAnExchangeBillChecksTheOrgAndFillsItsUnmatchedAmounts() {
        DynamicObject good = exchangeBill(org, null, new BigDecimal("100"), new BigDecimal("40"));
        // The org of this bill has no cashier initialisation record, so submit refuses it by its
        // name.
        DynamicObject notInit = exchangeBill(save("bos_org", "name", "Org C"), null, BigDecimal.ONE, BigDecimal.ZERO);

        OperationResult result = run("submit", "cas_exchangebill", good, notInit);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("组织Org C未完成出纳初始化，请先完成出纳初始化。"), messages(result));
        assertEquals("B", load(good).getString("billstatus"));
        // The unmatched amount is the buying amount minus the matched one: 100 - 40 = 60, which
        // gives the partial-match flag text.
        assertEquals(0, new BigDecimal("60").compareTo(load(good).getBigDecimal("buyunmatchamount")));
        assertEquals("部分匹配", load(good).getString("buymatchflagmsg"));
        assertEquals(Collections.singletonList("WH-1：买入和卖出币别不可以为同一币别"),
                messages(run("submit", "cas_exchangebill", exchangeBill(org, cny, BigDecimal.ONE, BigDecimal.ZERO))));
    }

    @Test
    public void submitOfAnExchangeBillLoadsBothAccountsItCompares() {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        // Calls the plug-in directly, without the engine, to check that both account fields it
        // compares are requested when the bill loads.
        new ExchangeBillSubmitOp().onPreparePropertys(args);
        assertTrue(args.getFieldKeys().containsAll(Arrays.asList("buyingaccount", "sellingaccount")));
    }
}
