package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.CasHelper;

/**
 * Fills what a pay bill lacks of its payee's account information from the payee bank (bd_bebank):
 * the bank's name and routing number, its country, province and city, and the account name from
 * the payee name. Values already on the bill stay.
 */
public class PaymentFillPropHelper {

    private PaymentFillPropHelper() {
    }

    public static void fillPayeeAcctInfo(DynamicObject payBill) {
        fillIfEmpty(payBill, "recaccbankname", payBill.getString("payeename"));
        DynamicObject payeeBank = payBill.getDynamicObject("payeebank");
        if (payeeBank == null) {
            return;
        }
        fillIfEmpty(payBill, "payeebankname", payeeBank.getString("name"));
        fillIfEmpty(payBill, "recbanknumber", payeeBank.getString("union_number"));
        fillIfEmpty(payBill, "reccountry", payeeBank.getString("country.name"));
        fillIfEmpty(payBill, "recprovince", payeeBank.getString("provincetxt"));
        fillIfEmpty(payBill, "reccity", payeeBank.getString("citytxt"));
    }

    private static void fillIfEmpty(DynamicObject payBill, String key, String value) {
        if (CasHelper.isEmpty(payBill.getString(key)) && CasHelper.isNotEmpty(value)) {
            payBill.set(key, value);
        }
    }
}
