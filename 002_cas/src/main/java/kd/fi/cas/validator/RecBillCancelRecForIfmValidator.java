/*
 * Checks receipts before cancelling receipt for internal accounts. A receipt must have a receiving
 * type. Any ifm_recbill generated from it whose status is not draft blocks the cancellation, with
 * one error for each such bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单取消收款的内部账户校验：收款类型必须有（结算中心归集的收款要由内部账户撤销），
 * 收款时为联动账户生成的内部账户收款单必须还是暂存状态。
 */
public class RecBillCancelRecForIfmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            if (recBill.getDynamicObject("receivingtype") == null) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：收款类型为空，不能取消收款。", "RecBillCancelRecForIfmValidator_0", "fi-cas-opplugin"),
                        recBill.getString("billno")));
                // Without a receiving type, the generated-bill check is skipped for this receipt.
                continue;
            }
            // Generated bills are found by this receipt's entity and id as their source.
            QFilter generated = new QFilter("sourcebilltype", "=", "cas_recbill")
                    .and(new QFilter("sourcebillid", "=", recBill.getLong("id")))
                    .and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            for (DynamicObject ifmRecBill : QueryServiceHelper.query("ifm_recbill", "id,billno", new QFilter[]{generated})) {
                // Each non-draft generated bill adds its own message.
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：收款单生成的内部账户收款单%2$s不是暂存状态，不允许取消收款。",
                        "RecBillCancelRecForIfmValidator_1", "fi-cas-opplugin"), recBill.getString("billno"), ifmRecBill.getString("billno")));
            }
        }
    }
}
