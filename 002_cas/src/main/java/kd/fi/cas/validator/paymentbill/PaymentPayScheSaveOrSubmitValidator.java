/*
 * Checks pay bills on save and submit. A bill without an org is rejected, and no other check runs
 * for it. When the settle type is draft, check or the third type tested here, every row of
 * cas_draftinfo must name a draft bill.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 付款单保存/提交的排程校验：排程参数按付款组织读取，所以组织必须有；
 * 票据结算的票据信息每行都要有票据，才能按票据锁定金额和流水。
 */
public class PaymentPayScheSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject payBill = data.getDataEntity();
            if (payBill.getDynamicObject("org") == null) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s：付款组织不能为空。", "PaymentPayScheSaveOrSubmitValidator_0", "fi-cas-opplugin"),
                        payBill.getString("billno")));
                // The remaining checks are skipped for a bill with no org.
                continue;
            }
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            if (!BaseDataHelper.isSettleTypeDraft(settleType) && !BaseDataHelper.isSettleTypeCheck(settleType)
                    && !BaseDataHelper.isSettleTypeProm(settleType)) {
                // Any other settle type has no draft rows to check.
                continue;
            }
            // seq counts rows from 1, so an empty third row is reported as row 3. Each empty row
            // adds its own message.
            int seq = 0;
            for (DynamicObject draftInfo : payBill.getDynamicObjectCollection("cas_draftinfo")) {
                seq++;
                if (draftInfo.getDynamicObject("draftbillinfo") == null) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：票据信息第%2$s行的票据不能为空。", "PaymentPayScheSaveOrSubmitValidator_1", "fi-cas-opplugin"),
                            payBill.getString("billno"), seq));
                }
            }
        }
    }
}
