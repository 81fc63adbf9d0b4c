/*
 * For each payment bill whose source type is fr_glreim_paybill, builds one write-back parameter
 * map per entry and asks a remote fr service to check them. Any non-empty message it returns
 * becomes that bill's error, and bills of other source types are skipped.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 源单为付款请款单时，保存前调用回写服务校验分录数据
 */
public class PaymentWriteFrGlPayValidator  extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourceBillType = info.getString("sourcebilltype");
            if ("fr_glreim_paybill".equals(sourceBillType)){
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                List<Map<String,Object>> paramList = new ArrayList<>(dataEntities.length);
                // Each map links the entry's source bill and source entry ids to this bill and
                // entry, with the entry's actual amount as the amount to write back.
                entry.forEach(e -> {
                    Map<String,Object> map = new HashMap<>(dataEntities.length);
                    map.put("operate", WriteBackOperateEnum.SAVE.getValue());
                    map.put("sourceentity", sourceBillType);
                    map.put("sourcepk", e.getLong("e_sourcebillid"));
                    map.put("sourceentrypk", e.getLong("e_sourcebillentryid"));
                    map.put("amount",e.getBigDecimal("e_actamt"));
                    map.put("targetpk", info.getLong("id"));
                    map.put("targetentrypk", e.getPkValue());
                    paramList.add(map);
                });
                // One service call per qualifying bill carries every entry of that bill in a
                // single list.
                String msg = (String)DispatchServiceHelper.invokeBizService("fi",
                        "fr", "GLPayBillWriteBackService","checkPayBill",new Object[]{paramList});
                // An empty or null message means the check passed.
                if (EmptyUtil.isNoEmpty(msg)){
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
