/*
 * Each method returns a fresh ErrorCode. Its code equals the method name, and its message is
 * loaded from fi-cas-business under keys PaymentErrorCode_1 to PaymentErrorCode_10. The %s
 * placeholders are not filled here, so callers must format the message before it is shown.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the payment bill. BILL_CANNOT_NULL and BILL_CAN_NULL take the field name as %s.
 */
public class PaymentErrorCode {

    public ErrorCode STATUS_CANNOT_SUBMIT() {
        return new ErrorCode("STATUS_CANNOT_SUBMIT", ResManager.loadKDString("只有暂存状态的付款单才能提交。", "PaymentErrorCode_1", "fi-cas-business"));
    }

    public ErrorCode BILL_CANNOT_NULL() {
        return new ErrorCode("BILL_CANNOT_NULL", ResManager.loadKDString("%s不能为空。", "PaymentErrorCode_2", "fi-cas-business"));
    }

    public ErrorCode BILL_CAN_NULL() {
        return new ErrorCode("BILL_CAN_NULL", ResManager.loadKDString("%s必须为空。", "PaymentErrorCode_3", "fi-cas-business"));
    }

    public ErrorCode CDM_CANNOT_ENTR() {
        return new ErrorCode("CDM_CANNOT_ENTR", ResManager.loadKDString("结算方式为票据时不支持委托付款。", "PaymentErrorCode_4", "fi-cas-business"));
    }

    public ErrorCode PAYEE_NOTNULL_SETTLEORG() {
        return new ErrorCode("PAYEE_NOTNULL_SETTLEORG", ResManager.loadKDString("付款类型为部分付款时，付款明细的结算组织不能为空。", "PaymentErrorCode_5", "fi-cas-business"));
    }

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString("付款日期早于当前期间期初！", "PaymentErrorCode_6", "fi-cas-business"));
    }

    public ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
        return new ErrorCode("CANOTDOTHISOP_WHENSUPPLIERFREEZE", ResManager.loadKDString("收款供应商已冻结，不能执行此操作。", "PaymentErrorCode_7", "fi-cas-business"));
    }

    /**
     * This message starts with a %s placeholder and so needs one argument. The same holds for
     * PAYAMT_MUST_POSITIVE and LINK_NOT_FULL, not only for the two codes named above.
     */
    public ErrorCode STATUS_CANNOT_PAY() {
        return new ErrorCode("STATUS_CANNOT_PAY", ResManager.loadKDString("%s：只有已审核状态的单据才能付款。", "PaymentErrorCode_8", "fi-cas-business"));
    }

    public ErrorCode PAYAMT_MUST_POSITIVE() {
        return new ErrorCode("PAYAMT_MUST_POSITIVE", ResManager.loadKDString("%s：付款金额必须大于0。", "PaymentErrorCode_9", "fi-cas-business"));
    }

    /**
     * The message reports that the total actually paid across the payment detail rows differs from
     * the payment amount.
     */
    public ErrorCode LINK_NOT_FULL() {
        return new ErrorCode("LINK_NOT_FULL", ResManager.loadKDString("%s：付款明细的实付金额合计与付款金额不一致。", "PaymentErrorCode_10", "fi-cas-business"));
    }
}
