/*
 * Runs submit, save and audit through the operation engine and checks that validators drop refused
 * bills while the rest go on. It also checks that a failing transaction undoes the operation's own
 * status change. Submit runs on transfer applications, where TraceOp records events; setUp clears
 * that list and stores the two currencies used as pay and payee currency. Outcomes are read from
 * the result's messages and success ids and from the stored billstatus.
 */
package kd.fi.cas.validator;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The first commit's validators, registered in operations.properties, run through the operation engine. */
public class ValidatorOperationsTest {
    /**
     * These are two distinct currency records: paying cny to usd is a valid cross-currency
     * payment, while cny to cny is refused.
     */
    private DynamicObject cny;
    private DynamicObject usd;

    @Before
    public void setUp() {
        Store.reset();
        // EVENTS is static, so it must be cleared here, or events from earlier tests would shift
        // the subList indices in the failure test.
        TraceOp.EVENTS.clear();
        cny = save("bd_currency");
        usd = save("bd_currency");
    }

    /**
     * Takes alternating name/value pairs, so values must have an even length; the object is saved
     * before it is returned so its key can be used.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static String status(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("billstatus");
    }

    /**
     * Messages keep the order the result reports them in, so comparing lists also checks that
     * order.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Saves a draft (A) cross-currency application at rate 7.1. Passing cny as payee currency
     * makes pay and payee currency equal, and invalid sets invalidflag.
     */
    private DynamicObject transferApply(DynamicObject payeeCurrency, boolean invalid) {
        return save("cas_transferapply", "billstatus", "A", "paycurrency", cny, "payeecurrency", payeeCurrency,
                "isdiffcur", true, "exchangerate", new BigDecimal("7.1"), "invalidflag", invalid);
    }

    @Test
    public void submitRunsValidatorsThenTheTransactionAndDropsRefusedBills() {
        DynamicObject good = transferApply(usd, false);
        // The bad bill fails two checks, equal currencies and invalidflag, so both messages come
        // from this one bill.
        DynamicObject bad = transferApply(cny, true);

        OperationResult result = OperationServiceHelper.executeOperate("submit", "cas_transferapply",
                new Object[]{good.getPkValue(), bad.getPkValue()}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("异币别付款时，付款币别和收款币别不能相同。", "已经作废，不支持进行业务处理。"), messages(result));
        // Only the passing bill is submitted to B; the refused one stays A.
        assertEquals("B", status("cas_transferapply", good.getPkValue()));
        assertEquals("A", status("cas_transferapply", bad.getPkValue()));
        long g = (Long) good.getPkValue();
        long b = (Long) bad.getPkValue();
        // addValidators sees both bills in the order given, but the later validator and every
        // transaction event see only g. So the refused bill is removed after validation and before
        // the transaction.
        assertEquals(Arrays.asList("prepare", "addValidators " + g + " " + b, "nextValidator " + g, "before " + g, "begin " + g,
                "end status B", "after " + g, "return"), TraceOp.EVENTS);
    }

    @Test
    public void failureInTheTransactionRollsBackTheOwnAction() {
        DynamicObject good = transferApply(usd, false);
        OperateOption option = OperateOption.create();
        option.setVariableValue("fail", "true");

        OperationResult result = OperationServiceHelper.executeOperate("submit", "cas_transferapply", new Object[]{good.getPkValue()}, option);

        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        // The message of the exception thrown in endOperationTransaction becomes the result's
        // message.
        assertEquals("end failed", result.getMessage());
        // The stored status is back to A, although end read B, so the submit's own write was
        // rolled back.
        assertEquals("A", status("cas_transferapply", good.getPkValue()));
        long g = (Long) good.getPkValue();
        // Indices 5 to 7 skip the five events before end (prepare, addValidators, nextValidator,
        // before, begin) seen in the first test.
        assertEquals(Arrays.asList("end status B", "rollback " + g, "return"), TraceOp.EVENTS.subList(5, 8));
    }

    @Test
    public void saveStoresOnlyBillsWithAPayableSettlementType() {
        DynamicObject partPayment = save("cas_paymenttype", "ispartpayment", true);
        DynamicObject other = save("cas_paymenttype", "ispartpayment", false);
        // the org the pay bill's schedule check (PaymentPayScheSaveOrSubmitOp on save) asks for
        DynamicObject org = save("bos_org");
        // The pay bills are not saved beforehand; the save operation stores the one that passes,
        // after which its key is read.
        DynamicObject good = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        good.set("org", org);
        good.set("sourcebilltype", "ap_finapbill");
        good.set("paymenttype", partPayment);
        DynamicObject bad = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bad.set("org", org);
        bad.set("sourcebilltype", "ar_finarbill");
        bad.set("paymenttype", other);
        // A fixed id lets the last assertion show that the refused bill never reached storage.
        bad.set("id", 77L);

        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{good, bad}, OperateOption.create());

        // The ap-sourced bill with a part-payment type passes; the ar-sourced bill with a type
        // that is not part payment is refused.
        assertEquals(Collections.singletonList("上游有财务应付单、财务应收单，付款类型必须是参与应付结算"), messages(result));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // A null filter counts all pay bills, and exactly one was stored.
        assertEquals(1, QueryServiceHelper.query("cas_paybill", "id", null).size());
        assertFalse(QueryServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("id", "=", 77L)}));
    }

    @Test
    public void auditOfAChangeBillChecksItsSource() {
        // One agent pay bill is submitted (B) and one is audited (C); only the change bill whose
        // source is the audited one is audited.
        DynamicObject submittedSource = save("cas_agentpaybill", "billstatus", "B", "isrepay", false);
        DynamicObject auditedSource = save("cas_agentpaybill", "billstatus", "C", "isrepay", false);
        DynamicObject good = save("cas_paychgbill", "billstatus", "B", "sourcetype", "cas_agentpaybill",
                "sourcebillid", auditedSource.getPkValue(), "chgtype", "paychg");
        DynamicObject notAudited = save("cas_paychgbill", "billstatus", "B", "sourcetype", "cas_agentpaybill",
                "sourcebillid", submittedSource.getPkValue(), "chgtype", "paychg");
        // This recchg bill already has iscashconfirm set and no source id, and it is refused as
        // already confirmed.
        DynamicObject confirmed = save("cas_paychgbill", "billstatus", "B", "sourcetype", "cas_payapplybill",
                "chgtype", "recchg", "iscashconfirm", true);

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cas_paychgbill",
                new Object[]{good.getPkValue(), notAudited.getPkValue(), confirmed.getPkValue()}, OperateOption.create());

        // Both refused change bills stay B, while the good one becomes C.
        assertEquals(Arrays.asList("源单已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。", "已确认，无需重复确认。"), messages(result));
        assertEquals("C", status("cas_paychgbill", good.getPkValue()));
        assertEquals("B", status("cas_paychgbill", notAudited.getPkValue()));
        assertEquals("B", status("cas_paychgbill", confirmed.getPkValue()));
    }
}
