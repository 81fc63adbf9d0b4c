/*
 * Checks change bills before audit. Bills whose source is an agent pay bill have those source
 * bills loaded in one query, and the change is refused unless the source bill's status allows that
 * change type. Receipt changes whose source is a pay apply bill are refused when they are already
 * marked cash-confirmed. The source bill ids are gathered first so the load runs once, and a map
 * keyed by primary key then serves each lookup inside the loop. Errors are attached to each data
 * entity through addErrorMessage.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

public class PayApplyRecChgAuditValidator extends AbstractValidator {
    /**
     * Change type value compared against chgtype to select the confirmation check for bills
     * sourced from a pay apply bill.
     */
    private static final String RECCHG = "recchg";

    @Override
    public void validate() {
        // Only bills sourced from cas_agentpaybill contribute ids, so the batch load covers just
        // the source bills the loop looks up; three change bills with two agent-pay sources give a
        // two-element list.
        List<Long> ageBillIdList = Arrays.stream(this.dataEntities).filter(o->"cas_agentpaybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o->o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        // Only id, billstatus and isrepay are loaded, because those are the only source-bill
        // fields read below.
        DynamicObject[] agentPayBillDts = BusinessDataServiceHelper.load("cas_agentpaybill" ,"id,billstatus,isrepay", new QFilter[]{new QFilter("id","in",ageBillIdList)});
        // Keyed by the loaded bill's primary key so the loop can find each source bill from the
        // change bill's sourcebillid.
        Map<Object, DynamicObject> billStatusMap = Arrays.stream(agentPayBillDts).collect
                (Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        for (ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject entity = dataEntity.getDataEntity();
            if ("cas_agentpaybill".equals(entity.getString("sourcetype"))) {
                // Starts refused; only an allowed status combination below clears it.
                Boolean refused = true;
                DynamicObject agentBill = billStatusMap.get(entity.getLong("sourcebillid"));
                String billStatus = agentBill.getString("billstatus");
                boolean isRepay = agentBill.getBoolean("isrepay");
                // Payment change is allowed when the source is audited, or saved with isrepay set;
                // a saved source with isrepay false stays refused.
                if ("paychg".equals(entity.getString("chgtype"))) {
                    if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                        refused = false;
                    } else if (BillStatusEnum.SAVE.getValue().equals(billStatus) && isRepay) {
                        refused = false;
                    }
                    if (refused) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("源单已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。",
                                "PayInfoChgSaveValidator_2", "fi-cas-business", new Object[0]));
                        // A refused bill skips the confirmation check below, so it gets only this
                        // one error.
                        continue;
                    }
                } else {
                    // Other change types accept a source bill that is saved, submitted or audited.
                    if (BillStatusEnum.AUDIT.getValue().equals(billStatus) || BillStatusEnum.SAVE.getValue().equals(billStatus) || BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                        refused = false;
                    } else if (BillStatusEnum.SAVE.getValue().equals(billStatus) && isRepay) {
                        refused = false;
                    }
                    if (refused) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("源单暂存、已提交、已审核状态或者失败重付生成暂存的单据才能进行收款信息变更。",
                                "PayInfoChgSaveValidator_3", "fi-cas-business", new Object[0]));
                        continue;
                    }
                }
            }
            // Bills not sourced from an agent pay bill reach this check directly; a receipt change
            // from a pay apply bill whose iscashconfirm is already true is rejected.
            if (entity.getString("chgtype").equals(RECCHG) && entity.getString("sourcetype").equals("cas_payapplybill")) {
                if(entity.getBoolean("iscashconfirm")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已确认，无需重复确认。",
                            "PayApplyRecChgAuditValidator_0", "fi-cas-opplugin", new Object[0]));
                }
            }
        }
    }
}
