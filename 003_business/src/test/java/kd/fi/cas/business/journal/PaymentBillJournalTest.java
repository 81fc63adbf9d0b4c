/*
 * Checks the bank journal lines built for a pay bill whose payee is its own org, paid from account
 * 6222-01 into the org's account 6222-02. It also checks the book, rebook and cancel cycle of
 * JournalServiceAdapter. seed saves the org, the two accounts at one bank, a currency with
 * amtprecision 2 and a bill of 100 at exchange rate one, then reloads the bill.
 * PaymentBillBookJournalBuilder gives a direction 2 line carrying 100 as credit and a direction 1
 * line on the payee account, both for a single bill and keyed by bill id for a collection.
 */
package kd.fi.cas.business.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** A bank-paid bill to the org's own account: payer and receiving journal lines, booked and cancelled. */
public class PaymentBillJournalTest {
    /**
     * Reloaded after saving so that both tests work on the stored bill.
     */
    private DynamicObject bill;

    @Before
    public void seed() {
        Store.reset();
        Params.clear();
        DynamicObject org = newObject("bos_org", "name", "Org A");
        DynamicObject bank = newObject("bd_finorginfo", "name", "Bank X");
        DynamicObject payerAcct = newObject("bd_accountbanks", "bankaccountnumber", "6222-01");
        payerAcct.set("bank", bank);
        DynamicObject payeeAcct = newObject("bd_accountbanks", "bankaccountnumber", "6222-02");
        payeeAcct.set("bank", bank);
        DynamicObject currency = newObject("bd_currency", "amtprecision", 2);
        SaveServiceHelper.save(new DynamicObject[] {org, bank, payerAcct, payeeAcct, currency});
        Params.put("cas", (Long) org.getPkValue(), "cs1047", true);
        bill = newObject("cas_paybill", "billno", "FK-1");
        bill.set("org", org);
        // payee and payeeacctbank hold ids rather than objects, and the payee is the paying org
        // itself.
        bill.set("payee", org.getPkValue());
        bill.set("payeename", "Org A");
        bill.set("payeracctbank", payerAcct);
        bill.set("payeeacctbank", payeeAcct.getPkValue());
        bill.set("payeebanknum", "6222-02");
        bill.set("dpcurrency", currency);
        bill.set("basecurrency", currency);
        bill.set("dpexchangerate", BigDecimal.ONE);
        bill.set("actpayamt", new BigDecimal("100"));
        bill.set("totalpayamt", new BigDecimal("100"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_actamt", new BigDecimal("100"));
        row.set("e_localamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill");
    }

    private static DynamicObject newObject(String entity, String key, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(key, value);
        return o;
    }

    /**
     * Line order is fixed: the payer line comes first and the payee line second.
     */
    @Test
    public void linesOfOneBillAndOfMany() {
        List<JournalInfo> lines = new PaymentBillBookJournalBuilder().getJournalInfoList(bill);
        assertEquals(2, lines.size());
        assertEquals(2, lines.get(0).getDirection());
        assertEquals(0, new BigDecimal("100").compareTo(lines.get(0).getCreditAmount()));
        assertEquals(1, lines.get(1).getDirection());
        assertEquals("6222-02", lines.get(1).getAccountBank().getString("bankaccountnumber"));
        // The payee line names the payer account as its opposite account.
        assertEquals("6222-01", lines.get(1).getOppAcctNumber());

        // A collection holding the one bill; getJournalInfoLists returns its lines keyed by bill
        // id, two of them here.
        DynamicObjectCollection bills = new DynamicObjectCollection(bill.getDynamicObjectType(), null);
        bills.add(bill);
        Map<Long, List<JournalInfo>> byBill = new PaymentBillBookJournalBuilder().getJournalInfoLists(bills, new HashMap<>());
        assertEquals(2, byBill.get(bill.getLong("id")).size());
    }

    /**
     * validateBook passes before booking, and book then saves two journals. A second validateBook
     * throws with the bill number in its message, and cancelBooks removes both journals.
     */
    @Test
    public void bookedOnceThenCancelled() {
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBook(new PaymentBillBookJournalBuilder(), bill);
        adapter.book(bill);
        QFilter ofBill = new QFilter("sourcebillid", "=", bill.getLong("id"));
        DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "direction,debitamount,creditamount", new QFilter[] {ofBill});
        assertEquals(2, journals.length);
        try {
            adapter.validateBook(new PaymentBillBookJournalBuilder(), bill);
            // Reached only if validateBook did not throw, which fails the test.
            throw new AssertionError("booked twice");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FK-1"));
        }
        // Cancellation is by bill id and leaves no journal whose sourcebillid is this bill.
        adapter.cancelBooks(Collections.singletonList(bill.getLong("id")));
        assertEquals(0, BusinessDataServiceHelper.load("cas_bankjournal", "id", new QFilter[] {ofBill}).length);
    }
}
