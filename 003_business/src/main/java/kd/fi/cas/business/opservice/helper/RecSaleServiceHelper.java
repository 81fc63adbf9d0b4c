package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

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
     * to the sales application: {corebillid, corebillentryid, amount, sourcebillid}.
     */
    public static void convertSaleAndContract(DynamicObject[] recBills, boolean isRec) {
        Map<String, List<Map<String, Object>>> byType = new LinkedHashMap<>();
        for (DynamicObject recBill : recBills) {
            for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
                String coreType = entry.getString("e_corebilltype");
                if (!CORE_SERVICES.containsKey(coreType) || entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                row.put("amount", isRec ? amount : amount.negate());
                row.put("sourcebillid", recBill.getPkValue());
                byType.computeIfAbsent(coreType, k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> rows : byType.entrySet()) {
            DispatchServiceHelper.invokeBizService("scm", CORE_SERVICES.get(rows.getKey()), "ICasRecWriteBackService",
                    "updateRecAmount", rows.getKey(), JSON.toJSONString(rows.getValue()));
        }
    }
}
