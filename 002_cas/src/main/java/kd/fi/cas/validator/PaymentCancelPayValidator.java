/*
 * Decides which pay bills may have payment cancelled. The checks are run in order: first whether
 * the bill is locked in a distributed transaction, then whether its stored status is paid. The
 * locked check and the paid-status check each end the checks for that bill. After them come the
 * red-flush check and the closed payer account check, and both of these can report on the same
 * bill.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.BillStatusHelper;

/**
 * 付款单取消付款校验：只有已付款、未红冲、付款账户未销户且不在分布式事务中的付款单可以取消付款。
 */
public class PaymentCancelPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        // TxCheckUtil takes ids as strings, so the ids are collected as text.
        List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        // The paid-status lookup takes primary key values, and it is done once for the whole
        // batch.
        Set<Object> pks = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // The stored status counts, not the one on the loaded copy.
        List<Object> paidIds = BillStatusHelper.isRightStatusBatch("cas_paybill", pks, BillStatusEnum.PAY);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject payBill = data.getDataEntity();
            if (lockedIds.contains(payBill.getString("id"))) {
                // A locked bill gets only this error, and its remaining checks are skipped.
                addMessage(data, ResManager.loadKDString("还在分布式事务中，不能操作.", "PaymentCancelPayValidator_5", "fi-cas-opplugin"), ErrorLevel.Error);
                continue;
            }
            // The membership test compares primary key values, so the returned list must hold keys
            // equal to the loaded bills' keys.
            if (!paidIds.contains(payBill.getPkValue())) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：只有已付款状态的付款单允许取消付款！", "PaymentCancelPayValidator_0", "fi-cas-opplugin"),
                        payBill.getString("billno")));
                // A bill that is not paid is not checked further for red flush or account status.
                continue;
            }
            String hotAccount = payBill.getString("hotaccount");
            // Both red-flush values block: the bill that was flushed and the bill that flushes it.
            if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount) || HotAccountEnum.HOTEDBILL.getValue().equals(hotAccount)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：付款单已发生红冲业务，不允许取消付款。", "PaymentCancelPayValidator_1", "fi-cas-opplugin"),
                        payBill.getString("billno")));
            }
            DynamicObject payerAcct = payBill.getDynamicObject("payeracctbank");
            // A bill without a payer account skips this check.
            if (payerAcct != null && "closed".equals(payerAcct.getString("acctstatus"))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：付款账户状态是已销户状态，不允许取消付款。", "PaymentCancelPayValidator_2", "fi-cas-opplugin"),
                        payBill.getString("billno")));
            }
        }
    }
}
