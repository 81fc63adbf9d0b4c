/*
 * Validates receiving bills before a refund or ticket return. It makes one batch lookup of ids
 * locked in distributed transactions, then flags each locked bill and each bill whose received
 * amount is negative. A bill can get both errors.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

/**
 * @description: 收款单退款退票校验
 */

public class ReceivingRefundValidate extends AbstractValidator {
    @Override
    public void validate() {
        //分布式事务锁校验
        List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        List<String> lockedIds = TxCheckUtil.getLocked(ids);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            BigDecimal actRecAmt = info.getBigDecimal("actrecamt");
            if (lockedIds.contains(dataEntity.getDataEntity().getString("id"))) {
                String error = ResManager.loadKDString("还在分布式事务中，不能操作.", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
                this.addMessage(dataEntity, error, ErrorLevel.Error);
            }
            // Only strictly negative amounts are blocked: -50 fails, while 0 passes.
            if (actRecAmt.compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款单收款金额小于0，不允许退款退票", "ReceivingRefundOp_0", "fi-cas-opplugin"));
            }

        }
    }
}
