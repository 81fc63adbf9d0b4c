/*
 * Runs validators that op plug-ins register, through the operations that carry them: balanceadjust
 * on cas_bankvccheck and save on cas_recbill. Each test resets the Store and builds its own base
 * data, then checks which rows pass, the refusal messages in order, and what the passing rows
 * produce. The balance test also reads option variables that the plug-in writes back into the
 * OperateOption it was given.
 */
package kd.fi.cas.validator;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.row;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.run;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

/** Validators that op plug-ins add, run through their op plug-ins' registrations. */
public class AddedValidatorOperationsTest {
    @Before
    public void setUp() {
        // The Store is reset per test, so the table count and the logids checks see only this
        // test's records.
        Store.reset();
    }

    @Test
    public void bankReconciliationAdjustRefusesMissingCurrencyAndADaySubmittedBeforeAndMakesTheFreeDaysTable() {
        Date day = DateUtils.stringToDate("2024-03-31", "yyyy-MM-dd");
        DynamicObject org = save("bd_org", "name", "Org A");
        DynamicObject cny = save("bd_currency", "name", "CNY");
        DynamicObject submittedAcct = save("bd_accountbanks", "number", "6222-01");
        DynamicObject freeAcct = save("bd_accountbanks", "number", "6222-02");
        DynamicObject type = save("bd_periodtype");
        // One period ending on the check day; the cas_rec_edc and cas_cashmgtinit records tie the
        // org to it, with initialisation finished.
        DynamicObject period = save("bd_period", "begindate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"), "enddate", day, "periodtype", type);
        save("cas_rec_edc", "org", org, "recperiod", period);
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period, "periodtype", type);
        // A submitted table in status B already exists for submittedAcct, CNY and the day, so that
        // check row must be refused.
        save("cas_balanceadjust", "org", org, "bankaccount", submittedAcct, "currency", cny, "bizdate", day, "billstatus", "B");
        DynamicObject submitted = save("cas_bankvccheck", "org", org, "accountbank", submittedAcct, "currency", cny, "bizdateend", day);
        DynamicObject free = save("cas_bankvccheck", "org", org, "accountbank", freeAcct, "currency", cny, "bizdateend", day);
        // noCurrency has no currency and is refused by the empty-field check.
        DynamicObject noCurrency = save("cas_bankvccheck", "org", org, "accountbank", freeAcct, "bizdateend", day);
        OperateOption option = OperateOption.create();
        // endDate is handed to the operation as a string that includes a time.
        option.setVariableValue("endDate", "2024-03-31 00:00:00");

        OperationResult result = OperationServiceHelper.executeOperate("balanceadjust", "cas_bankvccheck",
                new Object[]{submitted.getPkValue(), free.getPkValue(), noCurrency.getPkValue()}, option);

        // isSuccess is false once any row is refused, even though free still goes through.
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("6222-01(CNY)：生成失败，系统中当日余额调节表已提交，不允许再次生成!",
                "组织、银行账户、币别和对账截止日期不能为空，不能生成余额调节表！"), messages(result));
        // The same option object is passed in, so the test can read the bStatus and cStatus values
        // the plug-in wrote: the refused submitted id and an empty string.
        assertEquals(String.valueOf(submitted.getPkValue()), option.getVariableValue("bStatus"));
        assertEquals("", option.getVariableValue("cStatus"));
        // the free row's check result goes through the balance operation: a draft table of that day
        DynamicObject[] tables = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate,billno",
                new QFilter[]{new QFilter("bankaccount", "=", freeAcct.getPkValue())});
        // free produces exactly one table for its account: a draft in status A dated the check
        // day.
        assertEquals(1, tables.length);
        assertEquals("A", tables[0].getString("billstatus"));
        assertEquals(day, tables[0].getDate("bizdate"));
    }

    /**
     * Saves a status A receipt whose actrecamt equals its single entry's e_actamt and which holds
     * one draft row. draft must not be null, because its id is read.
     */
    private static DynamicObject receipt(DynamicObject settleType, String amount, DynamicObject draft) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("billstatus", "A");
        bill.set("settletype", settleType);
        bill.set("actrecamt", new BigDecimal(amount));
        bill.set("logids", "");
        // what the receipt save validator also asks: entries adding up to the amount
        row(bill, "entry", "e_actamt", new BigDecimal(amount));
        row(bill, "draftbill", "fbasedataid", draft, "fbasedataid_id", draft.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    public void receiptSaveRefusesDraftsNotCoveringTheAmountAndLocksTheOthers() {
        DynamicObject business = save("bd_settlementtype", "settlementtype", "5");
        // draft1 has 1000 in amount but 600 available, which matches good's 600. draft2 has 300
        // available against bad's 700, so bad fails the sum check: 300 is not 700.
        DynamicObject draft1 = save("cdm_payandrecdraft_f7", "amount", new BigDecimal("1000"), "availableamount", new BigDecimal("600"));
        DynamicObject draft2 = save("cdm_payandrecdraft_f7", "amount", new BigDecimal("300"), "availableamount", new BigDecimal("300"));
        save("cdm_draftbillf7", "id", draft1.getPkValue(), "amount", new BigDecimal("1000"));
        DynamicObject good = receipt(business, "600", draft1);
        DynamicObject bad = receipt(business, "700", draft2);

        OperationResult result = run("save", "cas_recbill", good, bad);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        // The message starts with a colon because these receipts have no billno.
        assertEquals(Collections.singletonList("：收款金额700与所选票据可用金额之和300不一致。"), messages(result));
        // good passed the validator and its draft was locked, as the non-empty logids shows.
        assertFalse(BusinessDataServiceHelper.loadSingle(good.getPkValue(), "cas_recbill").getString("logids").isEmpty());
    }
}
