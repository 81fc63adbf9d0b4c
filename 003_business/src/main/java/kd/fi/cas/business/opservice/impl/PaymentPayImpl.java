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
 * Confirm payment of a pay bill. validate throws when the bill can't be paid: it is not audited,
 * its paid amount is not positive, its entries' actual amounts don't add up to it, or a
 * different-currency payment has no payment currency.
 */
public class PaymentPayImpl implements IOpService {

    @Override
    public Collection<String> getSelector() {
        return Arrays.asList("billno", "billstatus", "actpayamt", "isdiffcur", "dpcurrency", "entry.e_actamt");
    }

    @Override
    public void prepare(DynamicObject[] infos, ParamMap param) {
        param.getParams().put("billcount", infos.length);
    }

    @Override
    public void validate(DynamicObject payBill) {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        String billno = payBill.getString("billno");
        if (!BillStatusEnum.AUDIT.getValue().equals(payBill.getString("billstatus"))) {
            throw new KDBizException(errorCode.STATUS_CANNOT_PAY(), billno);
        }
        BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
        if (actPayAmt.compareTo(BigDecimal.ZERO) <= 0) {
            throw new KDBizException(errorCode.PAYAMT_MUST_POSITIVE(), billno);
        }
        BigDecimal entryAmt = payBill.getDynamicObjectCollection("entry").stream()
                .map(e -> e.getBigDecimal("e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (entryAmt.compareTo(actPayAmt) != 0) {
            throw new KDBizException(errorCode.LINK_NOT_FULL(), billno);
        }
        if (payBill.getBoolean("isdiffcur") && payBill.getDynamicObject("dpcurrency") == null) {
            throw new KDBizException(String.format(errorCode.BILL_CANNOT_NULL().getMessage(),
                    ResManager.loadKDString("付款币别", "PaymentPayImpl_0", "fi-cas-business")));
        }
    }
}
