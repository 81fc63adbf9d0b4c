package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Electronic receipts (bei_elecreceipt) of the payment bills a payment application led to. A
 * receipt belongs to a bill when it carries the bill's bank check flag (bankcheckflag or
 * bankcheckflag_tag), or names (detailid) a bank transaction detail linked to the bill.
 */
public class PayApplyHelper {

    private static final String ELEC_RECEIPT = "bei_elecreceipt";

    private PayApplyHelper() {
    }

    /**
     * Shows the receipts of the payment bills: one opens on its own, several open as a list, none
     * is told to the user. The operation's own message is not shown in its place.
     */
    public static void payApplyReceipt(DynamicObject[] payBills, Set<Long> detailIds, OperationResult result, IFormView view, Object[] payBillIds) {
        Set<String> flags = new HashSet<>();
        for (DynamicObject payBill : payBills) {
            for (String key : new String[]{"bankcheckflag", "bankcheckflag_tag"}) {
                if (!payBill.getString(key).trim().isEmpty()) {
                    flags.add(payBill.getString(key).trim());
                }
            }
        }
        QFilter filter = new QFilter("bankcheckflag", "in", flags);
        if (detailIds != null && !detailIds.isEmpty()) {
            filter.or(new QFilter("detailid", "in", detailIds));
        }
        List<Object> receiptIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ELEC_RECEIPT, "id", new QFilter[]{filter})) {
            receiptIds.add(row.get("id"));
        }
        if (result != null) {
            result.setShowMessage(false);
        }
        if (receiptIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyHelper_0", "fi-cas-common", new Object[0]));
        } else if (receiptIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(ELEC_RECEIPT);
            showParameter.setPkId(receiptIds.get(0));
            showParameter.setCustomParam("paybillids", payBillIds);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId(ELEC_RECEIPT);
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", receiptIds));
            showParameter.setCustomParam("paybillids", payBillIds);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        }
    }
}
