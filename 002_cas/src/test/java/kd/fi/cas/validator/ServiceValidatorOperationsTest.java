/*
 * Runs checkout and pay over two bills at once, using helpers shared with OpPluginOperationsTest,
 * and checks that only the refused bill is dropped. In the checkout test, one org has a
 * reconciliation setup and a CNY bank account whose journal opens January at 1000, and the other
 * org has no reconciliation records. The pay test pairs an audited bill with a submitted one.
 */
package kd.fi.cas.validator;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.row;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.run;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Validators registered with the service they run: the checkout pre-check and the generic validator of confirm payment. */
public class ServiceValidatorOperationsTest {
    @Before
    public void setUp() {
        Store.reset();
    }

    @Test
    public void checkoutRefusesAnOrgWhoseAdjustedBalancesDifferAndPassesOneWithoutReconciliation() {
        DynamicObject type = save("bd_periodtype");
        DynamicObject jan = save("bd_period", "periodtype", type, "begindate", Values.toDate("2024-01-01"), "enddate", Values.toDate("2024-01-31"));
        // February exists so that a missing next period cannot be why the reconciled org is
        // refused.
        save("bd_period", "periodtype", type, "begindate", Values.toDate("2024-02-01"), "enddate", Values.toDate("2024-02-29"));
        DynamicObject reconciled = save("bos_org", "name", "总部");
        DynamicObject plain = save("bos_org", "name", "分部");
        DynamicObject cny = save("bd_currency", "name", "人民币");
        // Only the reconciled org gets a reconciliation record, reconciliation init and cash init
        // for January; the plain org has none of these, and its checkout passes.
        save("cas_rec_edc", "org", reconciled, "recperiod", jan);
        save("cas_rec_init", "org", reconciled, "isfinishinit", true);
        save("cas_cashmgtinit", "org", reconciled, "isfinishinit", true, "startperiod", jan, "currentperiod", jan);
        DynamicObject acct = save("bd_accountbanks", "number", "6222-11", "bankaccountnumber", "6222-11", "isvirtual", false,
                "createorg", reconciled, "company", reconciled, "acctstatus", "normal");
        // The currency is put on the account through row, and the account is saved again
        // afterwards so the stored account carries it.
        row(acct, "currency", "fbasedataid", cny, "fbasedataid_id", cny.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{acct});
        // the journal opens the month at 1000, the bank shows nothing: 1000 against 0
        save("cas_journalbalance", "type", "2", "org", reconciled, "accountbank", acct, "period", jan, "currency", cny,
                "monthstart", new BigDecimal("1000"));
        DynamicObject bad = save("cas_finalcheckout", "org", reconciled, "period", jan, "checkoutstatus", 0);
        DynamicObject good = save("cas_finalcheckout", "org", plain, "period", jan, "checkoutstatus", 0);

        OperationResult result = run("checkout", "cas_finalcheckout", bad, good);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // The message names the org, account number and currency by their saved values, which is
        // why each of these records is given one.
        assertEquals(Collections.singletonList("组织：总部、账户：6222-11、币别：人民币对应的余额调节表调整后余额不平，不能结账！"), messages(result));
    }

    @Test
    public void payRunsThePayServiceOnEachBill() {
        DynamicObject org = save("bos_org", "name", "总部");
        DynamicObject audited = save("cas_paybill", "billno", "FK-1", "org", org, "billstatus", "C", "actpayamt", new BigDecimal("100"));
        // Only the audited bill gets an entry, and its 100 matches its actpayamt.
        row(audited, "entry", "e_actamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{audited});
        DynamicObject submitted = save("cas_paybill", "billno", "FK-2", "org", org, "billstatus", "B", "actpayamt", new BigDecimal("100"));

        OperationResult result = run("pay", "cas_paybill", audited, submitted);

        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        // The refusal starts with the bill number, so FK-2 identifies the submitted bill.
        assertEquals(Collections.singletonList("FK-2：只有已审核状态的单据才能付款。"), messages(result));
    }
}
