/*
 * Tests the helper rules that operations and forms use: settlement categories, whether an account
 * can be used, locks, errors raised by operations, and the amounts of the balance adjustment. Each
 * test saves records to the stub store and checks the helper's answer. The store is emptied before
 * each test, so the amount assertions count only the rows that test saves.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The rules of the helpers that the operations and forms rest on. */
public class HelperRulesTest {

    @Before
    public void reset() {
        Store.reset();
    }

    /**
     * The arguments are name-then-value pairs; each object is saved, so it has an id before the
     * helpers read it.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    public void settlementTypesByCategory() {
        DynamicObject business = save("bd_settlementtype", "settlementtype", "5");
        DynamicObject check = save("bd_settlementtype", "settlementtype", "1");
        // Code "5" counts as a draft type and check code "1" does not. A null type is not cash,
        // and no exception is expected.
        assertTrue(BaseDataHelper.isSettleTypeDraft(business));
        assertFalse(BaseDataHelper.isSettleTypeDraft(check));
        assertTrue(BaseDataHelper.isSettleTypeCheck(check));
        assertTrue(BaseDataHelper.isSettleTypeProm(save("bd_settlementtype", "settlementtype", "2")));
        assertTrue(BaseDataHelper.isSettleTypeCash(save("bd_settlementtype", "settlementtype", "0")));
        assertTrue(BaseDataHelper.isSettleTypeVirtual(save("bd_settlementtype", "settlementtype", "7")));
        assertFalse(BaseDataHelper.isSettleTypeCash(null));
    }

    @Test
    public void accountsUsableByTheirOrgAndClosure() {
        DynamicObject org = save("bos_org", "name", "A");
        DynamicObject other = save("bos_org", "name", "B");
        DynamicObject open = save("bd_accountbanks", "company", org, "acctstatus", "normal");
        DynamicObject closed = save("bd_accountbanks", "company", org, "acctstatus", "closed");
        // Closure is read from acctstatus: "closed" counts as closed and "normal" does not.
        assertFalse(AccountBankHelper.isClosed(open.getLong("id")));
        assertTrue(AccountBankHelper.isClosed(closed.getLong("id")));
        // An account is authorised only for the org saved as its company.
        assertTrue(AccountBankHelper.isAuthorityAccount(open, org));
        assertFalse(AccountBankHelper.isAuthorityAccount(open, other));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("org", org);
        bill.set("payeracctbank", open);
        DynamicObject noAccount = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        noAccount.set("org", org);
        // Keyed by the bill objects themselves. A bill with no payer account maps to false.
        Map<DynamicObject, Boolean> canUse = AccountBankHelper.batchCanUseAccountMap(Arrays.asList(bill, noAccount));
        assertTrue(canUse.get(bill));
        assertFalse(canUse.get(noAccount));
        // Of the org's two accounts, the filter keeps one, the open one; the closed account is
        // left out.
        assertEquals(1, BusinessDataServiceHelper.load("bd_accountbanks", "id", AccountBankHelper.getUsableAccountFilter(org.getLong("id"))).length);
    }

    @Test
    public void mutexIsRefusedWhileHeld() {
        // The first request takes the lock on "rec1" and the second is refused while it is held.
        // Once released, the lock can be taken again.
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList("rec1"), "fi-cas-business", "t").get("rec1"));
        assertFalse(MutexServiceHelper.batchRequest(Collections.singletonList("rec1"), "fi-cas-business", "t").get("rec1"));
        assertTrue(MutexServiceHelper.batchRelease(Collections.singletonList("rec1"), "fi-cas-business", "t").get("rec1"));
        assertTrue(MutexServiceHelper.batchRequest(Collections.singletonList("rec1"), "fi-cas-business", "t").get("rec1"));
        // Releases the lock once more, so "rec1" is not left held when the test ends.
        MutexServiceHelper.batchRelease(Collections.singletonList("rec1"), "fi-cas-business", "t");
    }

    /** An operation plug-in that refuses every bill. */
    public static class RefuseOp extends AbstractOperationServicePlugIn {
        /**
         * Throws before the transaction starts, so no bill passes and the message is "refused".
         */
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            throw new KDBizException("refused");
        }
    }

    @Test
    public void execOperateRaisesTheOperationErrors() {
        DynamicObject bill = save("cas_testbill", "billno", "T1");
        // The variant that does not throw returns the result; decodeErrorMsg pulls the plug-in's
        // message back out of it.
        assertEquals("refused", OperateServiceHelper.decodeErrorMsg(
                OperateServiceHelper.execOperateWithoutThrow("refuse", "cas_testbill", new Object[]{bill.getPkValue()}, OperateOption.create())));
        try {
            // The throwing variant raises the same message as a KDBizException; fail() catches the
            // case where nothing is thrown.
            OperateServiceHelper.execOperate("refuse", "cas_testbill", new Object[]{bill.getPkValue()}, OperateOption.create());
            fail();
        } catch (KDBizException e) {
            assertEquals("refused", e.getMessage());
        }
    }

    @Test
    public void balanceAdjustmentAmounts() {
        DynamicObject acct = save("bd_accountbanks", "acctstatus", "normal");
        // Two unchecked bank rows of the account: credit 200, and debit 50.
        save("cas_bankstatement", "accountbank", acct, "ischeck", "0", "isbank", "1", "creditamount", new BigDecimal("200"), "debitamount", BigDecimal.ZERO);
        save("cas_bankstatement", "accountbank", acct, "ischeck", "0", "isbank", "1", "creditamount", BigDecimal.ZERO, "debitamount", new BigDecimal("50"));
        DynamicObject checked = save("cas_bankstatement", "accountbank", acct, "ischeck", "1", "isbank", "1", "creditamount", new BigDecimal("30"), "debitamount", BigDecimal.ZERO);
        save("cas_bankjournal", "accountbank", acct, "ischeck", "0", "debitamount", new BigDecimal("300"), "creditamount", new BigDecimal("100"));
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        QFilter open = new QFilter("accountbank", "=", acct.getPkValue()).and(new QFilter("ischeck", "=", "0"));
        // From the start amount 1000, plus credit 200, minus debit 50, the journal-side total
        // comes to 1150.
        BalanceAdjustHelper.adJustAmount(adjust, new BigDecimal("1000"), "cas_bankstatement", new QFilter[]{open}, false);
        assertEquals(0, new BigDecimal("1150").compareTo(adjust.getBigDecimal("adjustjournalamt")));
        // With the last argument true, the total rises from 1150 by the checked row's credit of 30
        // to 1180, and the entries reach 3. So this call adds to what the first call left instead
        // of starting again from 1000.
        BalanceAdjustHelper.adJustAmount(adjust, new BigDecimal("1000"), "cas_bankstatement", new QFilter[]{new QFilter("id", "in", Arrays.asList(checked.getLong("id")))}, true);
        assertEquals(0, new BigDecimal("1180").compareTo(adjust.getBigDecimal("adjustjournalamt")));
        assertEquals(3, adjust.getDynamicObjectCollection("enter_entry").size());
        // The unchecked journal row gives 1000 + 300 - 100 = 1200 on the statement side; a copy of
        // the same account-and-unchecked filter is passed.
        BalanceAdjustHelper.adJustAmount(adjust, new BigDecimal("1000"), "cas_bankjournal", new QFilter[]{open.copy()}, false);
        assertEquals(0, new BigDecimal("1200").compareTo(adjust.getBigDecimal("adjuststatementamt")));
        // The difference is the journal side minus the statement side: 1180 - 1200 = -20.
        BalanceAdjustHelper.setDiffAndBankCg(adjust);
        assertEquals(0, new BigDecimal("-20").compareTo(adjust.getBigDecimal("diffamt")));
    }
}
