/*
 * Sets up the confirm-scheduling operation on pay apply bills. First it asks for the header and
 * entry fields that PayApplyComfirmScheValidator reads, and then it registers that validator.
 */
package kd.fi.cas.opplugin.payapply;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.payapply.PayApplyComfirmScheValidator;

/**
 * 付款申请单确认排款：加载确认排款校验所读的字段，并加入确认排款校验器。
 */
public class PayApplyComfirmScheOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Plain keys are header fields. Keys with a prefix name fields of the cas_payapplyentry
        // and cas_payinfo entries.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("invalidflag");
        fieldKeys.add("paidstatus");
        fieldKeys.add("payorg");
        fieldKeys.add("payeecurrency");
        fieldKeys.add("cas_payapplyentry.e_chgstatus");
        fieldKeys.add("cas_payapplyentry.e_payeeamount");
        // The cas_payinfo fields cover each pay row's status, amount, settlement type, payer bank,
        // channel and usage.
        fieldKeys.add("cas_payinfo.entry_paystatus");
        fieldKeys.add("cas_payinfo.entry_payeeamount");
        fieldKeys.add("cas_payinfo.entry_settlementtype");
        fieldKeys.add("cas_payinfo.entry_payeraccbank");
        fieldKeys.add("cas_payinfo.entry_paymentchannel");
        fieldKeys.add("cas_payinfo.entry_usage");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator is added after any that the base class registers.
        e.addValidator(new PayApplyComfirmScheValidator());
    }
}
