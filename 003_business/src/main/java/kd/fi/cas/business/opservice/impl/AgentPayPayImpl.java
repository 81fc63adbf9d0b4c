/*
 * Services confirm-payment for agent-pay bills through IOpService. getSelector lists the fields
 * that validate reads, and prepare records the number of bills in the operation parameters under
 * billcount. validate checks one bill at a time and stops at the first failed rule with a
 * KDBizException.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.params.ParamMap;

/**
 * Confirm payment of an agent-pay bill. validate throws when the bill is not audited, its amount
 * is not positive, or a different-currency payment lacks its payment currency or amount.
 */
public class AgentPayPayImpl implements IOpService {

    @Override
    public Collection<String> getSelector() {
        // Only these fields are read by validate, so any new check needs its field added to this
        // list.
        return Arrays.asList("billno", "billstatus", "payamount", "isdiffcur", "dpcurrency", "dpamt");
    }

    @Override
    public void prepare(DynamicObject[] infos, ParamMap param) {
        // Stores the array length, so an empty operation records 0.
        param.getParams().put("billcount", infos.length);
    }

    @Override
    public void validate(DynamicObject agentPayBill) {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        String billno = agentPayBill.getString("billno");
        if (!BillStatusEnum.AUDIT.getValue().equals(agentPayBill.getString("billstatus"))) {
            throw new KDBizException(errorCode.STATUS_CANNOT_PAY(), billno);
        }
        // A zero amount fails as well as a negative one, because the test is compareTo <= 0 (0.00
        // and -5 are both rejected).
        if (agentPayBill.getBigDecimal("payamount").compareTo(BigDecimal.ZERO) <= 0) {
            throw new KDBizException(errorCode.PAYAMT_MUST_POSITIVE(), billno);
        }
        // Same-currency bills skip both checks below; for a different-currency bill the currency
        // is checked before the amount.
        if (agentPayBill.getBoolean("isdiffcur")) {
            if (agentPayBill.getDynamicObject("dpcurrency") == null) {
                // The message is BILL_CANNOT_NULL filled with the label of the missing field
                // rather than the bill number.
                throw new KDBizException(String.format(errorCode.BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款币别", "PaymentPayImpl_0", "fi-cas-business")));
            }
            if (agentPayBill.getBigDecimal("dpamt").compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(String.format(errorCode.BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款币别金额", "AgentPayPayImpl_0", "fi-cas-business")));
            }
        }
    }
}
