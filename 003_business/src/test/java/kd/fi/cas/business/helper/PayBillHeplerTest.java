/*
 * Exercises PayBillHepler against one pay bill that is seeded fresh before each test. The seed
 * holds an org, a payer bank account at a bank, a settlement type whose settlementtype is "4", and
 * a saved bill of 250 in status D, settled by number LC-9, with one entry row. Each test adds only
 * the records its case needs (a journal, a write-back configuration, settle records, drafts or
 * draft logs), calls one helper method and checks what was saved or returned. Store.reset and
 * Params.clear run first, so no record or parameter carries over from an earlier test. Two tests
 * swap System.out so they can read the service calls that the write-back path prints.
 */
package kd.fi.cas.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/** PayBillHepler on a bank-paid bill: red reversal, credit write-back, settle records, draft checks, journal need, draft locks. */
public class PayBillHeplerTest {
    /**
     * Set by seed and shared by every test; the org's primary key also keys the journalmode
     * parameter.
     */
    private DynamicObject org;
    private DynamicObject payerAcct;
    /**
     * Reloaded from the store after saving, so every test works on the bill as the store returns
     * it, not on the object that was built.
     */
    private DynamicObject bill;

    @Before
    public void seed() {
        Store.reset();
        Params.clear();
        org = object("bos_org", "name", "Org A");
        DynamicObject bank = object("bd_finorginfo", "name", "Bank X");
        payerAcct = object("bd_accountbanks", "bankaccountnumber", "6222-01");
        payerAcct.set("bank", bank);
        DynamicObject credit = object("bd_settlementtype", "settlementtype", "4");
        save(org, bank, payerAcct, credit);
        // The org's journalmode parameter is "bill"; journalIsNotNeededForVirtualAccounts starts
        // from this setting and expects true before it changes the account.
        Params.put("cas", (Long) org.getPkValue(), "journalmode", "bill");
        bill = object("cas_paybill", "billno", "FK-1");
        bill.set("org", org);
        bill.set("payeracctbank", payerAcct);
        bill.set("billstatus", "D");
        bill.set("actpayamt", new BigDecimal("250"));
        bill.set("totalpayamt", new BigDecimal("250"));
        bill.set("settletype", credit);
        // LC-9 is the arrivalno that creditSettlementWritesBackToTheArrival saves, which ties this
        // bill to that arrival.
        bill.set("settletnumber", "LC-9");
        // The bill's source is a pay apply bill, but the red reversal test expects the red bill to
        // carry cas_paybill as its source type instead.
        bill.set("sourcebilltype", "cas_payapplybill");
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_actamt", new BigDecimal("250"));
        row.set("e_payableamt", new BigDecimal("250"));
        save(bill);
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill");
    }

    /**
     * Builds an unsaved object of the entity with one field set; callers add any further fields
     * and save it themselves.
     */
    private static DynamicObject object(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        return o;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    /**
     * A single equality filter, wrapped in the array form that load takes.
     */
    private static QFilter[] of(String field, Object value) {
        return new QFilter[] {new QFilter(field, "=", value)};
    }

    /**
     * When a bank journal is already booked for the original, dealReverse returns a red bill of
     * -250 whose source is the original pay bill. It also marks the original hotaccount "1" and
     * books exactly one journal for the red bill.
     */
    @Test
    public void redReversalIsBookedWhenTheOriginalWas() {
        DynamicObject journal = object("cas_bankjournal", "sourcebilltype", "cas_paybill");
        journal.set("sourcebillid", bill.getPkValue());
        save(journal);
        DynamicObject red = PayBillHepler.dealReverse(bill);
        // compareTo is used rather than equals, so -250 and -250.00 count as equal even though
        // their scales differ.
        assertEquals(0, new BigDecimal("-250").compareTo(red.getBigDecimal("actpayamt")));
        assertEquals("cas_paybill", red.getString("sourcebilltype"));
        assertEquals(0, new BigDecimal("-250").compareTo(red.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt")));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill").getString("hotaccount"));
        DynamicObject[] redJournals = BusinessDataServiceHelper.load("cas_bankjournal", "sourcebilltype", of("sourcebillid", red.getPkValue()));
        assertEquals(1, redJournals.length);
        assertEquals("cas_paybill", redJournals[0].getString("sourcebilltype"));
    }

    /**
     * A credit settlement with an enabled lc_arrival write-back configuration and an arrival
     * numbered LC-9 should call the configured cancelPay service with the bill's id.
     */
    @Test
    public void creditSettlementWritesBackToTheArrival() {
        DynamicObject config = object("cas_writebackconfig", "targetentity", "cas_paybill");
        config.set("sourceentity", "lc_arrival");
        config.set("enable", true);
        config.getDynamicObjectCollection("entry").addNew().set("service", "tmc.lc.ArrivalWriteBackService.cancelPay");
        save(config, object("lc_arrival", "arrivalno", "LC-9"));
        // System.out is swapped to capture the printed service call, and it is restored in finally
        // even if the helper throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PayBillHepler.batchPayApplyBillWriteBackArrival(new DynamicObject[] {bill}, WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
        } finally {
            System.setOut(console);
        }
        // The captured output serves as the failure message, so a mismatch shows what was actually
        // printed.
        assertTrue(out.toString(), out.toString().contains("service call: tmc.lc.ArrivalWriteBackService.cancelPay[cas_paybill, [" + bill.getPkValue() + "]"));
    }

    /**
     * Two records name the bill as their main bill, each with one row not written off; only the
     * one whose header iswrittenoff is "0" comes back.
     */
    @Test
    public void settleRecordsOfMainAndAssistantSide() {
        DynamicObject main = object("ap_settlerecord", "mainbillentity", "cas_paybill");
        main.set("mainbillid", bill.getPkValue());
        main.set("iswrittenoff", "0");
        main.getDynamicObjectCollection("entry").addNew().set("e_hadwrittenoff", "0");
        DynamicObject mixed = object("ap_settlerecord", "mainbillentity", "cas_paybill");
        mixed.set("mainbillid", bill.getPkValue());
        mixed.set("iswrittenoff", "1");
        mixed.getDynamicObjectCollection("entry").addNew().set("e_hadwrittenoff", "0");
        save(main, mixed);
        assertEquals(Collections.singleton(main.getPkValue()), PayBillHepler.getViewSettle(bill));
    }

    /**
     * Drafts pass only when every listed draft id appears among the draft rows of the source pay
     * apply bill's cas_payinfo entries.
     */
    @Test
    public void draftsOfThePayApplyBill() {
        DynamicObject draft = object("cdm_draftbillf7", "amount", new BigDecimal("250"));
        save(draft);
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        apply.getDynamicObjectCollection("cas_payinfo").addNew().getDynamicObjectCollection("entry_draftbill").addNew().set("fbasedataid", draft);
        save(apply);
        // This is set in memory only; the helper has to reach the apply bill through this id.
        bill.set("sourcebillid", apply.getPkValue());
        assertTrue(PayBillHepler.checkDraftAllInPayApplyBill(bill, Collections.singletonList((Long) draft.getPkValue())));
        // Id 777 is not on the apply bill, so the two-element list fails as a whole even though
        // its first id matches.
        assertFalse(PayBillHepler.checkDraftAllInPayApplyBill(bill, Arrays.asList((Long) draft.getPkValue(), 777L)));
    }

    /**
     * Starting from the seeded account the answer is true; it becomes false once the account is
     * virtual, and stays false when there is no payer account at all.
     */
    @Test
    public void journalIsNotNeededForVirtualAccounts() {
        assertTrue(PayBillHepler.isNeedBookJournal(bill));
        // This changes the account object inside the loaded bill in memory; nothing is saved.
        bill.getDynamicObject("payeracctbank").set("isvirtual", true);
        assertFalse(PayBillHepler.isNeedBookJournal(bill));
        // With the payer account set to null the result is false, not an exception.
        bill.set("payeracctbank", null);
        assertFalse(PayBillHepler.isNeedBookJournal(bill));
    }

    /**
     * The bill carries two payable drafts: one already locked by this bill for an endorsed
     * payment, and one free draft with an amount of 80.
     */
    @Test
    public void payingReleasesTheDraftsTheBillLocked() {
        DynamicObject locked = object("cdm_payablebill", "rptype", "paybill");
        locked.set("isendorsepay", true);
        locked.set("locksourcebillid", bill.getPkValue());
        locked.set("locksourcebilltype", "cas_paybill");
        DynamicObject free = object("cdm_payablebill", "rptype", "paybill");
        save(locked, free);
        // This cdm_draftbillf7 record shares the free draft's id and supplies the 80 that ends up
        // locked.
        DynamicObject freeAmount = object("cdm_draftbillf7", "id", free.getPkValue());
        freeAmount.set("amount", new BigDecimal("80"));
        save(freeAmount);
        bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", locked);
        bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", free);
        // Called with false, only the free draft gets a live log, for its full 80; the draft this
        // bill had already locked gets none.
        PayBillHepler.releaseOrLockBillLock(new DynamicObject[] {bill}, false);
        // A live log is one that belongs to this bill and whose deleteflag is "0".
        QFilter[] live = new QFilter[] {new QFilter("sourcebillid", "=", bill.getPkValue()), new QFilter("deleteflag", "=", "0")};
        DynamicObject[] logs = BusinessDataServiceHelper.load("cdm_draftbill_log", "draftid,lockedamount", live);
        assertEquals(1, logs.length);
        assertEquals(free.getLong("id"), logs[0].getLong("draftid"));
        assertEquals(0, new BigDecimal("80").compareTo(logs[0].getBigDecimal("lockedamount")));
        // Called a second time with true, the bill still has exactly one live log.
        PayBillHepler.releaseOrLockBillLock(new DynamicObject[] {bill}, true);
        assertEquals(1, BusinessDataServiceHelper.load("cdm_draftbill_log", "id", live).length);
    }

    /**
     * A draft row with no fbasedataid makes the lock call throw KDBizException.
     */
    @Test(expected = KDBizException.class)
    public void aDraftRowThatCannotBeReadStopsTheLock() {
        bill.getDynamicObjectCollection("draftbill").addNew();
        PayBillHepler.releaseOrLockBillLock(new DynamicObject[] {bill}, false);
    }
}
