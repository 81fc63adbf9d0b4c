package kd.fi.cas.business.opservice.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps the paid amounts of sales orders and sales contracts in step with the receipts
 * whose entries name them as core bills.
 */
public class RecSaleServiceHelper {

    private static final Map<String, String> CORE_SERVICES = new HashMap<>();

    static {
        CORE_SERVICES.put("sm_salorder", "sm");
        CORE_SERVICES.put("conm_salcontract", "conm");
    }

    private RecSaleServiceHelper() {
    }

    /**
     * Sends, per core bill type, the entries' actual amounts (added on receipt, taken off on cancel)
     * to the sales application.
     */
    public static void convertSaleAndContract(DynamicObject[] recBills, boolean isRec) {
        PaymentSaleServiceHelper.writeBack(recBills, isRec, CORE_SERVICES, "ICasRecWriteBackService", "updateRecAmount");
    }
}
