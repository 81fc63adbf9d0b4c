/*
 * Holds one code. Its message, loaded under ReceivErrorCode_1, says that only audited receipt
 * bills can be unaudited.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the receipt bill.
 */
public class ReceivErrorCode {

    public ErrorCode STATUS_CANNOT_UNAUDIT() {
        return new ErrorCode("STATUS_CANNOT_UNAUDIT", ResManager.loadKDString("只有已审核状态的收款单才能反审核。", "ReceivErrorCode_1", "fi-cas-business"));
    }
}
