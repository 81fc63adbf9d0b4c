/*
 * Runs unaudit on an audited (C) and a saved (A) receipt in one call. Only the audited receipt's
 * id succeeds, the other gets the refusal, and the audited one is stored back as B.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Unaudit of receipts: only audited ones go back to submitted. */
public class ReceivingBillUnAuditValidatorTest {

    @Test
    public void onlyAuditedReceiptsAreUnaudited() {
        Store.reset();
        DynamicObject audited = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        audited.set("billstatus", "C");
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        saved.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{audited, saved});

        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cas_recbill",
                new Object[]{audited.getPkValue(), saved.getPkValue()}, OperateOption.create());

        // The refused receipt is dropped without stopping the batch, so the audited receipt's id
        // is the only success.
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
        assertEquals("只有已审核状态的收款单才能反审核。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(audited.getPkValue(), "cas_recbill").getString("billstatus"));
    }
}
