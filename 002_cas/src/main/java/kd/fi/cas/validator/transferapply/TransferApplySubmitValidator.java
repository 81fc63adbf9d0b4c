/*
 * Checks each transfer application before submit and adds an error to that entity for three
 * conditions: cross-currency payment with identical pay and payee currencies, a voided
 * application, and cross-currency payment without an exchange rate.
 */
package kd.fi.cas.validator.transferapply;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TransferApplySubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transferApply = dataEntity.getDataEntity();

            // Currencies are compared by primary key; when isdiffcur is false, identical
            // currencies are allowed.
            if (Objects.equals(transferApply.getDynamicObject("paycurrency").getPkValue(),
                    transferApply.getDynamicObject("payeecurrency").getPkValue()) && transferApply.getBoolean("isdiffcur")){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("异币别付款时，付款币别和收款币别不能相同。",
                        "TransferApplySubmitValidator_0", "fi-cas-opplugin", new Object[0]));
            }
            // Errors only accumulate, so one application can receive all three messages.
            if (transferApply.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("已经作废，不支持进行业务处理。", "TransferApplyInvalidValidator_0",
                                "fi-cas-opplugin", new Object[0]));
            }
            if (transferApply.getBoolean("isdiffcur")) {
                BigDecimal rate = transferApply.getBigDecimal("exchangerate");
                // Only a null rate is rejected; a zero rate passes this check.
                if (rate == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请手工录入汇率", "TransferApplySubmitValidator_1",
                            "fi-cas-opplugin", new Object[0]));
                }
            }

        }

    }
}
