/*
 * Drives the receipt and cancel-receipt operations of cas_recbill, plus its save, through
 * OperationServiceHelper against the Store. It then reads back bills, bank journals, draft lock
 * logs, write-back tasks and run logs to see what the plug-ins and validators did. setUp resets
 * the Store and Params and builds the base data every test shares: one org, a bank account linked
 * to an inner account, two settlement types and a receiving type. receipt() saves a bill directly,
 * and the operations then reload it by primary key. The later tests cover draft locking on save:
 * swapping a draft, dropping it, and saving an unchanged bill next to a new one.
 */
package kd.fi.cas.opplugin;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.row;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.run;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.fi.cas.helper.MutexServiceHelper;

/** Confirm receipt (cas_recbill.rec) and cancel receipt (cas_recbill.cancelrec) through the operation engine. */
public class ReceiptOperationsTest {
    /**
     * Base data shared by the tests and rebuilt in setUp, so no test sees another test's records.
     */
    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject wire;
    private DynamicObject draftType;
    private DynamicObject recType;

    @Before
    public void setUp() {
        // The reset and clear come first because validators query the Store and read parameters;
        // leftovers from an earlier test could change who passes.
        Store.reset();
        Params.clear();
        org = save("bos_org", "name", "Org A");
        DynamicObject inner = save("ifm_inneracct", "org", org);
        // The islinkpay flag and the inner account are set on the only bank account that receipts
        // use; the inner-account test expects an ifm_recbill record for a receipt on this account.
        account = save("bd_accountbanks", "isvirtual", false, "acctstatus", "normal", "openorg", org, "islinkpay", true, "inneracct", inner);
        // wire and draftType differ only in settlementtype, and receipt() gives a bank account
        // only to bills that use wire.
        wire = save("bd_settlementtype", "settlementtype", "3");
        draftType = save("bd_settlementtype", "settlementtype", "5");
        recType = save("cas_receivingbilltype", "biztype", "0", "ispartreceivable", false);
    }

    /**
     * Saves a cas_recbill in the given status. amount goes into both actrecamt and a single entry
     * row's e_actamt, so header and entries agree. A draft, when given, becomes one draftbill row
     * that holds both the object and its id. source is stored as sourcebilltype.
     */
    private DynamicObject receipt(String billno, String status, DynamicObject settleType, String amount, String source, DynamicObject draft) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        bill.set("org", org);
        bill.set("bizdate", new Date());
        // This compares references, so only the wire object itself brings the account and
        // draftType bills carry none.
        bill.set("accountbank", settleType == wire ? account : null);
        bill.set("settletype", settleType);
        bill.set("receivingtype", recType);
        bill.set("actrecamt", new BigDecimal(amount));
        bill.set("sourcebilltype", source);
        // logids starts as an empty string; the draft tests later check whether save or cancel
        // filled it.
        bill.set("logids", "");
        row(bill, "entry", "e_actamt", new BigDecimal(amount));
        if (draft != null) {
            row(bill, "draftbill", "fbasedataid", draft, "fbasedataid_id", draft.getPkValue());
        }
        // Saved directly rather than through the save operation, so no save validator or draft
        // lock runs here; the resave tests call the save operation themselves.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Reloads by primary key so assertions see what the operation persisted, not the object that
     * was passed in.
     */
    private static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
    }

    /**
     * True when any cas_bankjournal row names the bill as its source bill.
     */
    private static boolean booked(DynamicObject bill) {
        return QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    /**
     * Runs opKey on the bill's id with one option variable set; it is used to hand draftids to
     * rec.
     */
    private static OperationResult runWith(String opKey, String name, String value, DynamicObject bill) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, value);
        return OperationServiceHelper.executeOperate(opKey, "cas_recbill", new Object[]{bill.getPkValue()}, option);
    }

    @Test
    public void receiveBooksTheJournalAndRefusesUnauditedOrBookedReceipts() {
        DynamicObject cashier = save("bos_user", "name", "Cashier");
        // The request user becomes the cashier the journal is expected to record.
        kd.bos.context.RequestContext.get().setUserId((Long) cashier.getPkValue());
        DynamicObject good = receipt("SK-1", "C", wire, "500", "", null);
        // bizdate is moved and resaved, so the bookdate check below can tell the bill's date from
        // the receipt date the run sets.
        good.set("bizdate", kd.fi.cas.util.DateUtils.stringToDate("2024-05-06", "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{good});
        DynamicObject submitted = receipt("SK-2", "B", wire, "200", "", null);
        DynamicObject booked = receipt("SK-3", "C", wire, "300", "", null);
        // A journal row that already names SK-3 as its source makes rec refuse SK-3 as booked.
        save("cas_bankjournal", "billno", "RJ-1", "sourcebillid", booked.getPkValue(), "accountbank", account);

        // All three bills go in one run. The engine refuses bills one by one, so there is one
        // success id and two messages, in input order.
        OperationResult result = run("rec", "cas_recbill", good, submitted, booked);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("SK-2：只有已审核状态的收款单才能收款。", "单据SK-3已登日记账，不能重复登账。"), messages(result));
        DynamicObject received = stored(good);
        // Receiving moves status C to D and fills payeedate.
        assertEquals("D", received.getString("billstatus"));
        assertNotNull(received.getDate("payeedate"));
        DynamicObject journal = QueryServiceHelper.queryOne("cas_bankjournal", "direction,debitamount,accountbank,bookdate,cashier",
                new QFilter[]{new QFilter("sourcebillid", "=", good.getPkValue())});
        // booked on the receipt date the operation gives (the system date by default), by its cashier
        assertEquals(kd.fi.cas.util.DateUtils.formatString(received.getDate("payeedate"), "yyyy-MM-dd"),
                kd.fi.cas.util.DateUtils.formatString(journal.getDate("bookdate"), "yyyy-MM-dd"));
        assertEquals(cashier.getPkValue(), journal.get("cashier"));
        // A 500 wire receipt is expected to book direction 1 with a debit of 500 on the bill's
        // account.
        assertEquals(1, journal.getInt("direction"));
        // compareTo is used instead of equals, so a scale difference such as 500 against 500.00
        // still matches.
        assertEquals(0, new BigDecimal("500").compareTo(journal.getBigDecimal("debitamount")));
        assertEquals(account.getPkValue(), journal.get("accountbank"));
    }

    @Test
    public void aReceiptWhoseMutexIsHeldIsRefused() {
        DynamicObject bill = receipt("SK-1", "C", wire, "500", "", null);
        DynamicObject other = receipt("SK-2", "C", wire, "200", "", null);
        // The lock key is the op key followed by the bill id. Holding it before the run makes the
        // plug-in see SK-1 as locked.
        java.util.List<String> key = Collections.singletonList("rec" + bill.getPkValue());
        MutexServiceHelper.batchRequest(key, "fi-cas-business", "reclockcas_recbill");

        OperationResult result = run("rec", "cas_recbill", bill, other);
        // The test's own hold is released at once; the retry below needs only other's lock, which
        // the refused run must have freed.
        MutexServiceHelper.batchRelease(key, "fi-cas-business", "reclockcas_recbill");

        // Only SK-1 is named and stays in status C. The retry of other below shows that its lock
        // did not outlive the refused run.
        assertEquals(Collections.singletonList("单据 SK-1 已被锁定，请稍后再试"), messages(result));
        assertEquals("C", stored(bill).getString("billstatus"));
        // the lock granted to the other receipt was released with the refusal
        assertTrue(messages(result = run("rec", "cas_recbill", other)).toString(), result.isSuccess());
    }

    @Test
    public void draftIdsPassedInReplaceTheDraftsAreLinkedAndLockedOnReceipt() {
        // A draft is a cdm_payandrecdraft_f7 record plus a cdm_draftbillf7 row with the same id;
        // its available 300 equals the receipt amount.
        DynamicObject draft = save("cdm_payandrecdraft_f7", "draftbillno", "D-1", "source", "cas", "availableamount", new BigDecimal("300"));
        save("cdm_draftbillf7", "id", draft.getPkValue(), "amount", new BigDecimal("300"));
        // The bill is saved without a draft row, so the draft arrives only through the draftids
        // option.
        DynamicObject bill = receipt("SK-1", "C", draftType, "300", "", null);

        // draftids is a bracketed id list, for example [id]. rec is expected to put these drafts
        // in place of the bill's draftbill rows.
        OperationResult result = runWith("rec", "draftids", "[" + draft.getPkValue() + "]", bill);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject received = stored(bill);
        // settletnumber takes the draft's draftbillno, D-1.
        assertEquals("D-1", received.getString("settletnumber"));
        assertEquals(draft.getPkValue(), received.getDynamicObjectCollection("draftbill").get(0).get("fbasedataid_id"));
        // A link from the receipt to cdm_receivablebill is recorded, with the draft's id as its
        // target.
        assertEquals(Collections.singleton(draft.getPkValue()),
                BFTrackerServiceHelper.findTargetBills("cas_recbill", new Long[]{(Long) bill.getPkValue()}).get("cdm_receivablebill"));
        DynamicObject log = QueryServiceHelper.queryOne("cdm_draftbill_log", "draftid,lockedamount,operatetype",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        assertEquals(0, new BigDecimal("300").compareTo(log.getBigDecimal("lockedamount")));
        // The lock log records the full 300 with operatetype complete.
        assertEquals("complete", log.getString("operatetype"));
        // No bank journal is booked for this draft-settled receipt.
        assertFalse(booked(bill));
    }

    @Test
    public void afterReceiptTheLinkedInnerAccountGetsItsReceiptAndTheRunIsLogged() {
        DynamicObject bill = receipt("SK-1", "C", wire, "500", "", null);

        // The result is not checked here; only the side effects are.
        run("rec", "cas_recbill", bill);

        DynamicObject ifm = QueryServiceHelper.queryOne("ifm_recbill", "billstatus,amount",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        // The inner-account receipt is created in status A for the bill's 500.
        assertEquals("A", ifm.getString("billstatus"));
        assertEquals(0, new BigDecimal("500").compareTo(ifm.getBigDecimal("amount")));
        // The run leaves a cas_recoplog row with opkey recOp.
        assertTrue(QueryServiceHelper.exists("cas_recoplog", new QFilter[]{new QFilter("opkey", "=", "recOp")}));
    }

    @Test
    public void cancelReceiptUndoesItAndRefusesUnreceivedOrTypelessReceipts() {
        DynamicObject good = receipt("SK-1", "C", wire, "500", "", null);
        // good is received first, so cancelrec has a status D bill to undo.
        run("rec", "cas_recbill", good);
        DynamicObject audited = receipt("SK-2", "C", wire, "100", "", null);
        DynamicObject typeless = receipt("SK-3", "D", wire, "100", "", null);
        // receivingtype is cleared after the first save, and the resave stores a status D bill
        // with no type.
        typeless.set("receivingtype", null);
        SaveServiceHelper.save(new DynamicObject[]{typeless});

        OperationResult result = run("cancelrec", "cas_recbill", good, audited, typeless);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // audited, still in status C, gets the status message with no bill number; typeless gets a
        // message prefixed by SK-3.
        assertEquals(Arrays.asList("只有已收款状态的单据允许取消收款！", "SK-3：收款类型为空，不能取消收款。"), messages(result));
        DynamicObject cancelled = stored(good);
        // Cancelling returns good to status C, clears cashier and payeedate, and removes the
        // journal that rec booked.
        assertEquals("C", cancelled.getString("billstatus"));
        assertNull(cancelled.getDynamicObject("cashier"));
        assertNull(cancelled.getDate("payeedate"));
        assertFalse(booked(good));
    }

    @Test
    public void cancelReceiptIsRefusedForASubmittedPaymentThatAnotherReceiptAlsoFeeds() {
        DynamicObject bill = receipt("SK-1", "D", wire, "500", "", null);
        // A submitted payment bill in status B; both receipts below are linked to it.
        DynamicObject pay = save("cas_paybill", "billno", "FK-1", "billstatus", "B", "org", org);
        for (DynamicObject source : new DynamicObject[]{bill, receipt("SK-2", "D", wire, "100", "", null)}) {
            // saveRelation records a link from each receipt to the payment, so the payment is fed
            // by two receipts.
            kd.fi.cas.helper.CasBotpHelper.saveRelation("cas_recbill", (Long) source.getPkValue(), "cas_paybill", (Long) pay.getPkValue());
        }

        OperationResult result = run("cancelrec", "cas_recbill", bill);

        // The message names the receipt, the org, and the payment's bill number and entity key,
        // and the bill stays in status D.
        assertEquals(Collections.singletonList("SK-1收款单生成了Org A公司的FK-1cas_paybill，目前不是暂存状态，不能删除，请先反向操作FK-1cas_paybill"), messages(result));
        assertEquals("D", stored(bill).getString("billstatus"));
    }

    @Test
    public void cancelReceiptReversesItsPostedVouchers() {
        // With cas parameter cs114 set to "1" for the org, cancelrec is expected to reverse the
        // receipt's posted vouchers.
        Params.put("cas", (Long) org.getPkValue(), "cs114", "1");
        DynamicObject bill = receipt("SK-1", "D", wire, "500", "", null);
        // A posted voucher whose source is the receipt. Success shows up as another voucher that
        // points back to it through reversedvoucher.
        DynamicObject voucher = save("gl_voucher", "sourcebilltype", "cas_recbill", "sourcebill", bill.getPkValue(), "ispost", true);

        assertTrue(run("cancelrec", "cas_recbill", bill).isSuccess());

        assertTrue(QueryServiceHelper.exists("gl_voucher", new QFilter[]{new QFilter("reversedvoucher", "=", voucher.getPkValue())}));
    }

    @Test
    public void cancelReceiptWritesBackARefundToTheLoanAndLogsTheRun() {
        // A receipt with sourcebilltype cfm_loanbill; cancelling it is expected to write a refund
        // back.
        DynamicObject bill = receipt("SK-1", "D", wire, "500", "cfm_loanbill", null);

        assertTrue(run("cancelrec", "cas_recbill", bill).isSuccess());

        DynamicObject task = QueryServiceHelper.queryOne("cas_writebacktask", "operation,sourceentitykey,result",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // The write-back task records operation refund with result "1".
        assertEquals("refund", task.getString("operation"));
        assertEquals("1", task.getString("result"));
        assertTrue(QueryServiceHelper.exists("cas_recoplog", new QFilter[]{new QFilter("opkey", "=", "cancelRecOp")}));
    }

    @Test
    public void cancellingAReceiptOfAReceivableDraftCancelsTheDraftsCompletion() {
        DynamicObject draft = save("cdm_payandrecdraft_f7", "draftbillno", "D-2", "source", "cas", "availableamount", new BigDecimal("200"));
        save("cdm_draftbillf7", "id", draft.getPkValue(), "amount", new BigDecimal("200"));
        // A receipt of a receivable draft. Receiving it first writes the complete log that the
        // cancel then reverses.
        DynamicObject bill = receipt("SK-1", "C", draftType, "200", "cdm_receivablebill", draft);
        run("rec", "cas_recbill", bill);
        // the cancel check reads which draft states the draft application lets receipts take
        Params.put("cdm", (Long) org.getPkValue(), "noticeclaimallowstatus", "registered,");

        OperationResult result = run("cancelrec", "cas_recbill", bill);

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject log = QueryServiceHelper.queryOne("cdm_draftbill_log", "id,lockedamount,operatetype",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        // The same log row becomes cancelcomplete and keeps lockedamount 200, and the bill's
        // logids holds that row's id.
        assertEquals("cancelcomplete", log.getString("operatetype"));
        assertEquals(0, new BigDecimal("200").compareTo(log.getBigDecimal("lockedamount")));
        assertEquals(log.getString("id"), stored(bill).getString("logids"));
    }

    @Test
    public void resavingAReceiptWithAnotherDraftReleasesTheOldLockAndKeepsTheNewLogId() {
        DynamicObject[] drafts = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // Two separate drafts of 300 each, each with its cdm_draftbillf7 row.
            drafts[i] = save("cdm_payandrecdraft_f7", "amount", new BigDecimal("300"), "availableamount", new BigDecimal("300"));
            save("cdm_draftbillf7", "id", drafts[i].getPkValue(), "amount", new BigDecimal("300"));
        }
        // A status A bill on the first draft; the save operation below locks it and writes a log.
        DynamicObject bill = receipt("SK-1", "A", draftType, "300", "", drafts[0]);
        assertTrue(run("save", "cas_recbill", bill).isSuccess());
        DynamicObject changed = stored(bill);
        // The draft row is swapped on a reloaded copy, so the second save must release drafts[0]
        // and lock drafts[1].
        changed.getDynamicObjectCollection("draftbill").clear();
        row(changed, "draftbill", "fbasedataid", drafts[1], "fbasedataid_id", drafts[1].getPkValue());

        // The object array is passed instead of ids, so the in-memory change is what gets saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_recbill", new DynamicObject[]{changed}, OperateOption.create());

        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject[] logs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid,deleteflag",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        // The bill has two logs, in load order: the old one with deleteflag "1" and the new one
        // with "0" for drafts[1]. logids now holds only the new id.
        assertEquals(2, logs.length);
        assertEquals("1", logs[0].getString("deleteflag"));
        assertEquals("0", logs[1].getString("deleteflag"));
        assertEquals(drafts[1].getPkValue(), logs[1].get("draftid"));
        assertEquals(String.valueOf(logs[1].getPkValue()), stored(bill).getString("logids"));
    }

    @Test
    public void resavingAReceiptWithoutItsDraftReleasesTheLock() {
        // No cdm_draftbillf7 row is saved for this draft; the first save is still asserted to
        // succeed.
        DynamicObject draft = save("cdm_payandrecdraft_f7", "availableamount", new BigDecimal("300"));
        DynamicObject bill = receipt("SK-1", "A", draftType, "300", "", draft);
        assertTrue(run("save", "cas_recbill", bill).isSuccess());
        DynamicObject changed = stored(bill);
        // With every draft row removed, the resave must succeed and mark the bill's only log
        // deleted.
        changed.getDynamicObjectCollection("draftbill").clear();

        assertTrue(OperationServiceHelper.executeOperate("save", "cas_recbill", new DynamicObject[]{changed}, OperateOption.create()).isSuccess());

        assertEquals("1", QueryServiceHelper.queryOne("cdm_draftbill_log", "deleteflag",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())}).getString("deleteflag"));
    }

    @Test
    public void savingAReceiptUnchangedWithANewOneKeepsItsLogIds() {
        DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject draft = save("cdm_payandrecdraft_f7", "availableamount", new BigDecimal("300"));
            save("cdm_draftbillf7", "id", draft.getPkValue(), "amount", new BigDecimal("300"));
            // Each bill gets its own draft of 300.
            bills[i] = receipt("SK-" + i, "A", draftType, "300", "", draft);
        }
        // bills[0] is saved alone first, so its logids are filled before the joint save.
        assertTrue(run("save", "cas_recbill", bills[0]).isSuccess());
        String logIds = stored(bills[0]).getString("logids");

        // The joint save must leave unchanged bills[0]'s log ids as they were and fill them for
        // bills[1].
        assertTrue(run("save", "cas_recbill", bills).isSuccess());

        assertFalse(logIds.isEmpty());
        assertEquals(logIds, stored(bills[0]).getString("logids"));
        assertFalse(stored(bills[1]).getString("logids").isEmpty());
    }
}
