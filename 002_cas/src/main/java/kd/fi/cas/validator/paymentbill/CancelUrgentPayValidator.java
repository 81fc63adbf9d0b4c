/*
 * Blocks cancelling urgent payment on payment bills. A bill gets an error when its status is one
 * of seven listed values or its urgentflag is false.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 取消加急支付校验器
 */
public class CancelUrgentPayValidator extends AbstractValidator {
    @Override
    public void validate() {
        // These seven statuses block cancellation. The message names draft, submitted and audited
        // as the allowed states, but the test only rejects these listed values, so any other
        // status passes the status check.
        List<String> statusList = Arrays.asList(BillStatusEnum.PAY.getValue(), BillStatusEnum.BEING.getValue(), BillStatusEnum.DRAFTING.getValue()
                , BillStatusEnum.RENOTE.getValue(), BillStatusEnum.REFUND.getValue(), BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // A bill fails if either condition holds, and it gets one message even when both hold.
            // A null billstatus is not in the list, so such a bill fails only if urgentflag is
            // false.
            if(statusList.contains(payBill.get("billstatus")) || Boolean.FALSE.equals(payBill.getBoolean("urgentflag"))){
                addErrorMessage(dataEntity,ResManager.loadKDString("只有单据状态为暂存/已提交/已审核 且 加急付款标识为是 支持取消加急。","CancelUrgentPayValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
