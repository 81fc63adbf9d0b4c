/*
 * Blocks urgent payment for bills whose status is in a fixed list or whose urgent flag is already
 * set. Each such bill gets an error, and bills in any other status with the flag off pass.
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
 * 加急付款校验  只有单据状态为暂存/已提交/已审核 且 加急付款标识为否 支持加急付款
 */
public class UrgentPayValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Statuses listed here are refused; any status not in the list is allowed.
        List<String> statusList = Arrays.asList(
                BillStatusEnum.PAY.getValue(),
                BillStatusEnum.BEING.getValue(),
                BillStatusEnum.DRAFTING.getValue(),
                BillStatusEnum.RENOTE.getValue(),
                BillStatusEnum.REFUND.getValue(),
                BillStatusEnum.CHARGEBANK.getValue(),
                BillStatusEnum.DEAD.getValue()
        );
        for(ExtendedDataEntity dataEntity: this.dataEntities){
            DynamicObject payBill = dataEntity.getDataEntity();
            // billstatus is read as a raw value and matched against the enum values; either
            // condition alone is enough to reject the bill.
            if(statusList.contains(payBill.get("billstatus")) || Boolean.TRUE.equals(payBill.getBoolean("urgentflag"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "只有单据状态为暂存/已提交/已审核 且 加急付款标识为否 支持加急付款。",
                        "UrgentPayValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
