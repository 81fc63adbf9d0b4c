package kd.fi.cas.business.opservice.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Checks, before a reverse operation on a bill, that the bills it generated downstream are still
 * drafts.
 */
public class ValidateReclateOperation {

    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * Throws on the first downstream bill of the listed entity types that is not in draft status,
     * naming both bills and the reverse operation to do first.
     */
    public void targetBillReverseOpValidate(List<String> targetEntities) {
        String entity = bill.getDataEntityType().getName();
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{bill.getLong("id")});
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            if (!targetEntities.contains(entry.getKey())) {
                continue;
            }
            DynamicObject[] destBills = BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    MetadataServiceHelper.getDataEntityType(entry.getKey()));
            for (DynamicObject destBill : destBills) {
                if (!BillStatusEnum.SAVE.getValue().equals(destBill.getString("billstatus"))) {
                    String destName = destBill.getDataEntityType().getDisplayName().getLocaleValue();
                    String billno = destBill.getString("billno");
                    throw new KDException(String.format(ResManager.loadKDString("%1$s%2$s生成了%3$s公司的%4$s%5$s，目前不是暂存状态，不能删除，请先反向操作%6$s%7$s",
                                    "ValidateReclateOperation_1", "fi-cas-business"),
                            bill.getString("billno"), bill.getDataEntityType().getDisplayName().getLocaleValue(),
                            destBill.getString("org.name"), billno, destName, billno, destName));
                }
            }
        }
    }
}
