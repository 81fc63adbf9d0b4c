/*
 * Drives two period-bound checks through the operation engine: saving a pay-info change bill dated
 * before the org's current period, and checking out a period. Each test first stores its records
 * with the save helper, then runs the operation by name and reads back either the result's
 * messages or the stored checkout row. Org parameters are put under app "cas" keyed by the org's
 * primary key. setUp clears Store and Params before each test so that records and parameters from
 * one test do not reach another.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

/** Validators that rest on the org's periods and parameters: pay-info change save and period checkout. */
public class PeriodValidatorsTest {

    @Before
    public void setUp() {
        Store.reset();
        Params.clear();
    }

    /**
     * Takes alternating name/value pairs, so values needs an even length with a String at each
     * even index; an odd count makes values[i + 1] run past the end. The object is saved before it
     * is returned, so its primary key can be read and it can be set on later records.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Builds an unsaved change bill of type paychg with pay bills as source and one entry whose
     * new business date is 2024-02-20. It then runs save on it, and that date falls before the
     * March period the first test makes current.
     */
    private static OperationResult saveChange(DynamicObject org) {
        DynamicObject chg = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        chg.set("org", org);
        chg.set("sourcetype", "cas_paybill");
        chg.set("chgtype", "paychg");
        chg.getDynamicObjectCollection("entrys").addNew().set("afterbizdate", DateUtils.stringToDate("2024-02-20", "yyyy-MM-dd"));
        return OperationServiceHelper.executeOperate("save", "cas_paychgbill", new DynamicObject[]{chg}, OperateOption.create());
    }

    @Test
    public void aDateBeforeTheCurrentPeriodIsRefusedUnlessTheOrgAllowsIt() {
        DynamicObject march = save("bd_period", "begindate", DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd"));
        DynamicObject strict = save("bos_org", "name", "A");
        DynamicObject lenient = save("bos_org", "name", "B");
        DynamicObject notInit = save("bos_org", "name", "C");
        // All three orgs have March as current period, but only strict and lenient have finished
        // initialisation; the third assertion shows the unfinished org's save goes through.
        save("cas_cashmgtinit", "org", strict, "isfinishinit", true, "currentperiod", march);
        save("cas_cashmgtinit", "org", lenient, "isfinishinit", true, "currentperiod", march);
        save("cas_cashmgtinit", "org", notInit, "isfinishinit", false, "currentperiod", march);
        // cs103 is set for the lenient org only, and that is the one difference between the strict
        // org's refused save and the lenient org's successful one.
        Params.put("cas", (Long) lenient.getPkValue(), "cs103", true);

        OperationResult refused = saveChange(strict);
        assertEquals(Collections.singletonList("不允许录入当前期间之前的付款单！"),
                refused.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(java.util.stream.Collectors.toList()));
        assertTrue(saveChange(lenient).isSuccess());
        assertTrue(saveChange(notInit).isSuccess());
    }

    @Test
    public void checkoutNeedsNoUnpaidBillAndANextPeriod() {
        DynamicObject type = save("bd_periodtype");
        DynamicObject jan = save("bd_period", "periodtype", type, "begindate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-01-31", "yyyy-MM-dd"));
        DynamicObject org = save("bos_org", "name", "A");
        Params.put("cas", (Long) org.getPkValue(), "cs092", true);
        // This billstatus C bill is dated inside January, and the first checkout is refused
        // because of it; moving it to D later removes that refusal.
        DynamicObject unpaid = save("cas_paybill", "org", org, "billstatus", "C", "bizdate", DateUtils.stringToDate("2024-01-15", "yyyy-MM-dd"));
        DynamicObject checkout = save("cas_finalcheckout", "org", org, "period", jan, "checkoutstatus", 1);

        assertEquals("有未付款的付款单，不能结账！", checkout(checkout).getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(checkout.getPkValue(), "cas_finalcheckout");
        // The refused run still writes to the checkout row: checkoutstatus becomes 4 and
        // checkoutmsg holds the same message.
        assertEquals(4, stored.getInt("checkoutstatus"));
        assertEquals("有未付款的付款单，不能结账！", stored.getString("checkoutmsg"));

        unpaid.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{unpaid});
        // With no unpaid bill left, the next refusal is that no period of the same type follows
        // January.
        assertEquals("没有下一期间，不能进行结账，请先去期间基础资料进行维护！", checkout(checkout).getAllErrorOrValidateInfo().get(0).getMessage());
        // February is added under the same period type as January, which is what lets the third
        // run succeed.
        save("bd_period", "periodtype", type, "begindate", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-02-29", "yyyy-MM-dd"));
        assertTrue(checkout(checkout).isSuccess());
    }

    /**
     * The checkout runs on the stored row by primary key, not on the in-memory object.
     */
    private static OperationResult checkout(DynamicObject checkout) {
        return OperationServiceHelper.executeOperate("checkout", "cas_finalcheckout", new Object[]{checkout.getPkValue()}, OperateOption.create());
    }
}
