package kd.fi.cas.validator;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

/** Validators that op plug-ins add, run through their op plug-ins' registrations. */
public class AddedValidatorOperationsTest {
    @Before
    public void setUp() {
        Store.reset();
    }

    @Test
    public void bankReconciliationAdjustRefusesMissingCurrencyAndADaySubmittedBefore() {
        Date day = DateUtils.stringToDate("2024-03-31", "yyyy-MM-dd");
        DynamicObject org = save("bd_org", "name", "Org A");
        DynamicObject cny = save("bd_currency", "name", "CNY");
        DynamicObject submittedAcct = save("bd_accountbanks", "number", "6222-01");
        DynamicObject freeAcct = save("bd_accountbanks", "number", "6222-02");
        save("cas_rec_edc", "org", org, "recperiod", save("bd_period", "begindate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd")));
        save("cas_balanceadjust", "org", org, "bankaccount", submittedAcct, "currency", cny, "bizdate", day, "billstatus", "B");
        DynamicObject submitted = save("cas_bankvccheck", "org", org, "accountbank", submittedAcct, "currency", cny, "bizdateend", day);
        DynamicObject free = save("cas_bankvccheck", "org", org, "accountbank", freeAcct, "currency", cny, "bizdateend", day);
        DynamicObject noCurrency = save("cas_bankvccheck", "org", org, "accountbank", freeAcct, "bizdateend", day);
        OperateOption option = OperateOption.create();
        option.setVariableValue("endDate", "2024-03-31 00:00:00");

        OperationResult result = OperationServiceHelper.executeOperate("balanceadjust", "cas_bankvccheck",
                new Object[]{submitted.getPkValue(), free.getPkValue(), noCurrency.getPkValue()}, option);

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("6222-01(CNY)：生成失败，系统中当日余额调节表已提交，不允许再次生成!",
                "组织、银行账户、币别和对账截止日期不能为空，不能生成余额调节表！"), messages(result));
        assertEquals(String.valueOf(submitted.getPkValue()), option.getVariableValue("bStatus"));
        assertEquals("", option.getVariableValue("cStatus"));
    }
}
