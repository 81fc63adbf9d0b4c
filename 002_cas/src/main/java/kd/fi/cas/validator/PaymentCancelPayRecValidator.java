/*
 * Blocks cancelling payment while any receipt generated from the pay bill has left the draft
 * state. The receipts of all pay bills are found in one batch lookup through the bill links, and
 * each bill's non-draft receipts are then queried.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 付款单取消付款的下游收款单校验：取消付款会直接删除付款单生成的收款单，
 * 所以这些收款单必须都还是暂存状态。
 */
public class PaymentCancelPayRecValidator extends AbstractValidator {

    @Override
    public void validate() {
        // All pay bill ids are gathered so the link lookup runs once for the whole batch.
        Long[] ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).toArray(Long[]::new);
        Map<Long, Set<Long>> payRecMap = CasBotpHelper.batchGetDestBillBySrcBill("cas_paybill", ids, "cas_recbill");
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject payBill = data.getDataEntity();
            Set<Long> recIds = payRecMap.get(payBill.getLong("id"));
            // A pay bill that generated no receipt passes.
            if (recIds == null || recIds.isEmpty()) {
                continue;
            }
            // Only receipts that are not drafts are fetched, so any result blocks the bill.
            QFilter notDraft = new QFilter("id", "in", recIds).and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            for (DynamicObject recBill : QueryServiceHelper.query("cas_recbill", "id,billno", new QFilter[]{notDraft})) {
                // Each non-draft receipt adds its own message, so one bill can get several.
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：付款单生成的收款单%2$s不是暂存状态，不能取消付款，请先反向操作该收款单。",
                        "PaymentCancelPayRecValidator_0", "fi-cas-opplugin"), payBill.getString("billno"), recBill.getString("billno")));
            }
        }
    }
}
