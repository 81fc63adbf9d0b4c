package kd.fi.cas.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;

/**
 * Rules of the payment bill (cas_paybill) that its forms and validators share.
 * <p>
 * A bill's payment identify (paymentidentify.type) is "0" for an active payment, which the
 * cashier makes, and "1" for a passive payment, which the bank has already made. A supplier is
 * frozen for payments when its isfrozen flag is on.
 */
public class PaymentBillPluginHelper {

    private static final String ACTIVE = "0";
    private static final String PASSIVE = "1";

    private PaymentBillPluginHelper() {
    }

    /** Whether the bill is a passive payment. */
    public static boolean payIdentify(DynamicObject payBill) {
        DynamicObject identify = payBill.getDynamicObject("paymentidentify");
        return identify != null && PASSIVE.equals(identify.getString("type"));
    }

    /** Whether the bill is an active payment. */
    public static boolean paymentIdentify(DynamicObject payBill) {
        DynamicObject identify = payBill.getDynamicObject("paymentidentify");
        return identify != null && ACTIVE.equals(identify.getString("type"));
    }

    /** Whether any of the bills pays a supplier that is frozen. */
    public static boolean checkPayeeTypeFreeze(List<DynamicObject> payBills) {
        for (DynamicObject payBill : payBills) {
            if (!AsstActTypeEnum.SUPPLIER.getValue().equals(payBill.getString("payeetype")) || payBill.getLong("payee") == 0L) {
                continue;
            }
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(payBill.getLong("payee"), AsstActTypeEnum.SUPPLIER.getValue());
            if (supplier != null && supplier.getBoolean("isfrozen")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether confirming the payment needs drafts chosen first: the bill settles by draft, cheque
     * or promissory note and has no draft linked yet.
     */
    public static boolean needSelectedDraft(DynamicObject payBill) {
        return DraftHelper.isSettle(payBill.get("settletype")) && payBill.getDynamicObjectCollection("draftbill").isEmpty();
    }

    /**
     * Whether confirming the payment of the bill shows the form that updates or supplies its
     * information, by the org's options (cs1046): a different-currency bill with DIFF, a
     * foreign-currency bill (payment currency other than the base currency) with FOREIGN, and any
     * bill with PAYDATE.
     */
    public static boolean isShowPayConfirm(DynamicObject payBill, Set<String> cs1046) {
        if (cs1046 == null || cs1046.isEmpty()) {
            return false;
        }
        if (cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue())) {
            return true;
        }
        if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && payBill.getBoolean("isdiffcur")) {
            return true;
        }
        DynamicObject payCurrency = payBill.getDynamicObject("dpcurrency");
        DynamicObject baseCurrency = payBill.getDynamicObject("basecurrency");
        return cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue()) && payCurrency != null && baseCurrency != null
                && payCurrency.getLong("id") != baseCurrency.getLong("id");
    }
}
