package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Linkage payment: a payment from a bank account that the settlement centre links to an inner
 * account (the account's islinkpay flag), so that the centre books it too.
 */
public class LinkagePaymentHelper {

    private LinkagePaymentHelper() {
    }

    public static boolean isLinkagePayment(DynamicObject payBill) {
        DynamicObject payerAcct = payBill.getDynamicObject("payeracctbank");
        if (payerAcct == null) {
            return false;
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(payerAcct.getPkValue(), "bd_accountbanks", "islinkpay");
        return acct != null && acct.getBoolean("islinkpay");
    }
}
