/*
 * Rejects each payment bill whose source bill type is ar_finarbill or ap_finapbill unless its
 * payment type is marked as taking part in payable settlement. Both conditions come from the two
 * static helpers, and each failure adds an error to that bill only.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * class PaymentTypeValidator
 *
 * @program: kd.fi.cas.validator.paymentbill
 * @description: 付款单保存时,若付款单是有上游(财务应付单或者财务应收单)时,付款类型只能是参与应付结算类型,不能是其它类型
 */
public class PaymentTypeValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(PaymentTypeValidator.class);


    @Override
    public void validate() {
        logger.info("PaymentTypeValidator validate start");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourceBillType = info.getString("sourcebilltype");
            DynamicObject paymentType = info.getDynamicObject("paymenttype");
            if(isApAr(sourceBillType) && !isPartPayment(paymentType)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("上游有财务应付单、财务应收单，付款类型必须是参与应付结算",
                                "PaymentTypeValidator_0", "fi-cas-opplugin"));

            }
        }
        logger.info("PaymentTypeValidator validate end");
    }

    private static boolean isApAr(String sourceBillType) {
        // Exact, case-sensitive match; a null source type gives false.
        return "ar_finarbill".equals(sourceBillType) || "ap_finapbill".equals(sourceBillType);
    }

    private static boolean isPartPayment(DynamicObject paymentType) {
        // A missing payment type counts as not taking part, so a bill sourced from one of those
        // types with no payment type is rejected.
        return null != paymentType && paymentType.getBoolean("ispartpayment");
    }
}
