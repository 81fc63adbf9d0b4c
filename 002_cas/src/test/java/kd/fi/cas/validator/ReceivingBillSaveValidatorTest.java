/*
 * Checks that dividing a receipt by settlement org gives the other org its own draft receipt for
 * that org's share. It also checks that saving the original again with option save_orgsdivide is
 * refused once that receipt has left draft. The receipt totals 300, and its entries give 100 to
 * the head org and 200 to east; east's receipts are read back with a filter on org.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;

/** Saving a divided receipt again: allowed while the receipt it gave another org is still a draft. */
public class ReceivingBillSaveValidatorTest {

    /**
     * Only a name is set, and east's name appears in the refusal message checked at the end.
     */
    private static DynamicObject org(String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    @Test
    public void divisionGivesTheOtherOrgADraftThatBlocksResavingOnceAudited() {
        Store.reset();
        DynamicObject head = org("总部");
        DynamicObject east = org("华东公司");
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        rec.set("billno", "R-1");
        rec.set("org", head);
        rec.set("actrecamt", new BigDecimal("300"));
        DynamicObject own = rec.getDynamicObjectCollection("entry").addNew();
        own.set("e_settleorg", head);
        own.set("e_actamt", new BigDecimal("100"));
        DynamicObject other = rec.getDynamicObjectCollection("entry").addNew();
        other.set("e_settleorg", east);
        other.set("e_actamt", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{rec});

        // The division runs twice, and finding one row for east afterwards shows that a second
        // division adds no further receipt.
        RecBillSupDivideHelper.recBillRecOpDoDivideOp(rec);
        RecBillSupDivideHelper.recBillRecOpDoDivideOp(rec);
        DynamicObject[] divided = BusinessDataServiceHelper.load("cas_recbill", "id,org,actrecamt,billstatus,entry.e_actamt",
                new QFilter[]{new QFilter("org", "=", east.getPkValue())});
        assertEquals(1, divided.length);
        // compareTo ignores scale, so a stored 200.00 still equals east's entry amount of 200.
        assertEquals(0, new BigDecimal("200").compareTo(divided[0].getBigDecimal("actrecamt")));
        assertEquals("A", divided[0].getString("billstatus"));

        OperateOption option = OperateOption.create();
        option.setVariableValue("save_orgsdivide", "true");
        // While east's receipt is still in status A, saving the original again with the division
        // option succeeds.
        assertTrue(OperationServiceHelper.executeOperate("save", "cas_recbill", new Object[]{rec.getPkValue()}, option).isSuccess());

        divided[0].set("billstatus", "C");
        SaveServiceHelper.save(divided);
        // Once east's receipt is C, the same save has no successful id, and its error starts with
        // the bill number and east's org name.
        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_recbill", new Object[]{rec.getPkValue()}, option);
        assertEquals(0, result.getSuccessPkIds().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage(), result.getAllErrorOrValidateInfo().get(0).getMessage()
                .startsWith("R-1收款单生成了华东公司公司的R-1收款单，目前不是暂存状态"));
    }
}
