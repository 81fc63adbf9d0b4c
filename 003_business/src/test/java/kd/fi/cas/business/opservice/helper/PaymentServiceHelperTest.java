/*
 * Checks that genReceivingBill makes a receipt for a payment to another org of the group only once
 * the receiving org has cas parameter cs047 switched on. Pay bill P-1 of 300 goes from the head
 * office to 华东公司, with payee type bos_org, and that org's cash management initialisation is
 * finished. getTargetBill finds the receipt linked to the pay bill, or returns null when there is
 * none.
 */
package kd.fi.cas.business.opservice.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** Receipt collaboration: a payment to another company of the group gives that company its receipt. */
public class PaymentServiceHelperTest {

    /**
     * Builds and saves one object from alternating key/value pairs.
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
    public void theReceivingCompanyGetsItsReceiptOnlyWhenItAcceptsThem() {
        Store.reset();
        Params.clear();
        DynamicObject head = save("bos_org", "name", "总部");
        DynamicObject east = save("bos_org", "name", "华东公司");
        save("cas_cashmgtinit", "org", east, "isfinishinit", true);
        DynamicObject payerAcct = save("bd_accountbanks", "company", head);
        DynamicObject payeeAcct = save("bd_accountbanks", "company", east);
        DynamicObject payBill = save("cas_paybill", "billno", "P-1", "org", head, "payeetype", "bos_org", "payee", east.getPkValue(),
                "payeracctbank", payerAcct, "payeeacctbank", payeeAcct.getPkValue(), "actpayamt", new BigDecimal("300"));

        PaymentServiceHelper.genReceivingBill(payBill);
        // Without the parameter nothing is generated, so no linked receipt exists.
        assertNull(PaymentServiceHelper.getTargetBill("cas_paybill", payBill.getPkValue(), "cas_recbill"));

        Params.put("cas", (Long) east.getPkValue(), "cs047", true);
        // The same pay bill is passed again; this time the receipt belongs to the receiving org
        // and reuses the pay bill's number.
        PaymentServiceHelper.genReceivingBill(payBill);
        DynamicObject recBill = PaymentServiceHelper.getTargetBill("cas_paybill", payBill.getPkValue(), "cas_recbill");
        assertEquals(east.getPkValue(), recBill.getDynamicObject("org").getPkValue());
        assertEquals("P-1", recBill.getString("billno"));
    }
}
