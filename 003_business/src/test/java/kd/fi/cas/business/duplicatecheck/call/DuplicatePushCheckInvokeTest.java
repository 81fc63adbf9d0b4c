/*
 * Tests the push check on one rule: an agent-pay bill's totalamount against a pay bill's
 * actpayamt, linked by the sourcebillid in the pay bill's head. seed saves the rule, a source of
 * 1000 and a pay bill that has already pushed 600, so the source has 400 left.
 */
package kd.fi.cas.business.duplicatecheck.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The push check the duplicate-check operation calls: a target bill may not push more than its source holds. */
public class DuplicatePushCheckInvokeTest {
    private Object source;

    @Before
    public void seed() {
        Store.reset();
        // Maps the rule entity to table t_cas_duplicateset in the stub store.
        Store.get().type("cas_duplicateset").setAlias("t_cas_duplicateset");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_duplicateset");
        // Each pair is a rule field and its value. verid 1 appears after the # in the rule number
        // marked on checked bills.
        String[][] values = {{"sbilltype", "cas_agentpaybill"}, {"spushentity", "head"}, {"stotalfield", "totalamount"},
                {"spushfield", "totalamount"}, {"tbilltype", "cas_paybill"}, {"tpusedentity", "head"},
                {"tpusedfield", "actpayamt"}, {"tsidpos", "head"}, {"tsidfield", "sourcebillid"}, {"verid", "1"}};
        for (String[] v : values) {
            rule.set(v[0], v[1]);
        }
        DynamicObject agentPay = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        agentPay.set("totalamount", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{rule, agentPay});
        // The source id is read after saving, because the bill only has one from that point.
        source = agentPay.getPkValue();
        SaveServiceHelper.save(new DynamicObject[]{payBill(600)});
    }

    private DynamicObject payBill(int amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("sourcebilltype", "cas_agentpaybill");
        bill.set("sourcebillid", source);
        bill.set("actpayamt", new BigDecimal(amount));
        return bill;
    }

    @Test
    public void refusesPushingPastTheSourceAndMarksTheRuleOnABillWithinIt() {
        DynamicObject tooMuch = payBill(500);
        try {
            // 600 + 500 exceeds the source's 1000, so the check throws. The message names the
            // source id, its amount, the 600 already pushed and the 500 of this push.
            DuplicatePushCheckInvoke.duplicateCheckInvoke(OperateEnum.SAVE, new DynamicObject[]{tooMuch});
            fail("600 + 500 pushed from a source of 1000");
        } catch (KDBizException e) {
            assertEquals("源单" + source + "的下推金额超出：源单金额1000，已下推600，本次500。", e.getMessage());
        }
        DynamicObject within = payBill(400);
        // 600 + 400 reaches exactly 1000, which passes. The bill is then marked with the rule's
        // fields joined by | and followed by #1.
        DuplicatePushCheckInvoke.duplicateCheckInvoke(OperateEnum.SAVE, new DynamicObject[]{within});
        assertEquals("cas_agentpaybill|head|totalamount|cas_paybill|head|actpayamt#1", within.getString("duplicatesetnumber"));
        // no operation: nothing is checked
        DuplicatePushCheckInvoke.duplicateCheckInvoke(null, new DynamicObject[]{tooMuch});
    }
}
