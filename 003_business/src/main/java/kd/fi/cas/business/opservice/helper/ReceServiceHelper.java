package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Receipt-side services of the receipt operations.
 */
public class ReceServiceHelper {

    private ReceServiceHelper() {
    }

    /** Whether the receipt's entries name core bills whose received amounts are written back. */
    public static boolean isNeedWriteBack(DynamicObject recBill) {
        return recBill.getDynamicObjectCollection("entry").stream()
                .anyMatch(entry -> entry.getLong("e_corebillentryid") != 0L && !entry.getString("e_corebilltype").isEmpty());
    }

    /**
     * Receipt collaboration, the other way round: a receipt from another company of the group
     * (payer type bos_org) that did not come from that company's pay bill gives the paying company
     * its pay bill, once: payee the receiving org, same amount, currency and date, in draft.
     */
    public static void genPayBillBatch(DynamicObject[] recBills) {
        List<DynamicObject> payBills = new ArrayList<>(recBills.length);
        for (DynamicObject recBill : recBills) {
            long payer = recBill.getLong("payer");
            DynamicObject org = recBill.getDynamicObject("org");
            if (!AsstActTypeEnum.COMPANY.getValue().equals(recBill.getString("payertype")) || payer == 0L || org == null
                    || payer == org.getLong("id") || "cas_paybill".equals(recBill.getString("sourcebilltype"))) {
                continue;
            }
            QFilter generated = new QFilter("sourcebilltype", "=", "cas_recbill").and(new QFilter("sourcebillid", "=", recBill.getString("id")));
            if (QueryServiceHelper.exists("cas_paybill", new QFilter[]{generated})) {
                continue;
            }
            DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
            payBill.set("billno", recBill.getString("billno"));
            payBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            payBill.set("org", payer);
            payBill.set("payeetype", AsstActTypeEnum.COMPANY.getValue());
            payBill.set("payee", org.getLong("id"));
            payBill.set("payeename", org.getString("name"));
            payBill.set("currency", recBill.get("currency"));
            payBill.set("actpayamt", recBill.getBigDecimal("actrecamt"));
            payBill.set("bizdate", recBill.getDate("bizdate"));
            payBill.set("sourcebilltype", "cas_recbill");
            payBill.set("sourcebillid", recBill.getString("id"));
            payBills.add(payBill);
        }
        if (!payBills.isEmpty()) {
            SaveServiceHelper.save(payBills.toArray(new DynamicObject[0]));
        }
    }
}
