package kd.fi.cas.business.opservice.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.params.ParamMap;

/**
 * Confirm receipt: loads the fields the receipt step writes and reads, keeps the bills of the run
 * in the parameters (key "bills", id to bill) and lets only audited bills be received.
 */
public class RecBillRecImpl implements IOpService {

    @Override
    public Collection<String> getSelector() {
        return Arrays.asList("org", "billstatus", "bizdate", "auditdate", "payeedate", "cashier", "isagent",
                "accountbank", "actrecamt", "currency", "receivingtype", "draftbill", "settletnumber",
                "entry", "entry.e_settleorg", "entry.e_actamt", "entry.e_corebilltype", "entry.e_sourcebillentryid");
    }

    @Override
    public void prepare(DynamicObject[] infos, ParamMap param) {
        Map<Object, DynamicObject> bills = new HashMap<>(infos.length);
        for (DynamicObject info : infos) {
            bills.put(info.getPkValue(), info);
        }
        param.getParams().put("bills", bills);
    }

    @Override
    public void validate(DynamicObject info) {
        if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：只有已审核状态的收款单才能收款。", "RecBillRecImpl_0",
                    "fi-cas-business"), info.getString("billno")));
        }
    }
}
