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
 * Keeps the paid amounts of purchase orders and purchase contracts in step with the pay bills
 * whose entries name them as core bills.
 */
public class PaymentSaleServiceHelper {

    private static final Map<String, String> CORE_SERVICES = new HashMap<>();

    static {
        CORE_SERVICES.put("pm_purorderbill", "pm");
        CORE_SERVICES.put("conm_purcontract", "conm");
    }

    private PaymentSaleServiceHelper() {
    }

    /**
     * Sends, per core bill type, the entries' actual amounts (added on pay, taken off on cancel)
     * to the purchase application.
     */
    public static void convertPur(DynamicObject[] payBills, boolean isPay) {
        writeBack(payBills, isPay, CORE_SERVICES, "ICasPayWriteBackService", "updatePayAmount");
    }

    /**
     * Sends, per core bill type of the given applications, the bills' entry actual amounts (added,
     * or taken off when add is false) to the application's write-back service:
     * {corebillid, corebillentryid, amount, sourcebillid}.
     */
    static void writeBack(DynamicObject[] bills, boolean add, Map<String, String> coreServices, String service, String method) {
        Map<String, List<Map<String, Object>>> byType = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                String coreType = entry.getString("e_corebilltype");
                if (!coreServices.containsKey(coreType) || entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                BigDecimal amount = entry.getBigDecimal("e_actamt");
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("corebillid", entry.getLong("e_corebillid"));
                row.put("corebillentryid", entry.getLong("e_corebillentryid"));
                row.put("amount", add ? amount : amount.negate());
                row.put("sourcebillid", bill.getPkValue());
                byType.computeIfAbsent(coreType, k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> rows : byType.entrySet()) {
            DispatchServiceHelper.invokeBizService("scm", coreServices.get(rows.getKey()), service, method,
                    rows.getKey(), JSON.toJSONString(rows.getValue()));
        }
    }
}
