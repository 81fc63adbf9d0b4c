package kd.fi.cas.payment;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Confirm-payment helpers.
 */
public class PaymentPayHelper {

    private PaymentPayHelper() {
    }

    /**
     * The pay date of a confirmed payment: the date the user gave (option "paydate",
     * yyyy-MM-dd) when cs1046 lets confirm-payment supply it; else by the org's parameter
     * selectpaydate (map keyed by org id text): "bizdate" the bill's business date, "auditdate"
     * its audit date, otherwise ("sysdate" or unset) now.
     */
    public static Date confirmPayDate(DynamicObject payBill, String cs1046, Map<String, String> optionVars, Map<String, Object> selectPayDateByOrg) {
        String given = optionVars == null ? null : optionVars.get("paydate");
        if (cs1046 != null && cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue()) && EmptyUtil.isNotEmpty(given)) {
            return DateUtils.stringToDate(given, "yyyy-MM-dd");
        }
        DynamicObject org = payBill.getDynamicObject("org");
        Object select = org == null || selectPayDateByOrg == null ? null : selectPayDateByOrg.get(org.getString("id"));
        if ("bizdate".equals(select) && payBill.getDate("bizdate") != null) {
            return payBill.getDate("bizdate");
        }
        if ("auditdate".equals(select) && payBill.getDate("auditdate") != null) {
            return payBill.getDate("auditdate");
        }
        return new Date();
    }
}
