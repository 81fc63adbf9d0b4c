/*
 * Validates a payment-information change bill on save. Bills sourced from an agent pay bill pass
 * through the same source-status gate as at audit, with the source bills loaded in one batch and
 * looked up by id. Receipt changes sourced from a pay apply bill then stop with no further checks.
 * Every other bill has each entry's afterbizdate compared with the organization's current period.
 * Unless the cs103 parameter is on, a date before the period's begin date produces an error for
 * pay bill or agent pay bill sources.
 */
package kd.fi.cas.validator.changebill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class PayInfoChgSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Collects the source ids of agent-pay-sourced bills so one load serves the whole batch.
        List<Long> ageBillIdList = Arrays.stream(this.dataEntities).filter(o->"cas_agentpaybill".equals(o.getDataEntity().getString("sourcetype")))
                .map(o->o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObject[] agentPayBillDts = BusinessDataServiceHelper.load("cas_agentpaybill" ,"id,billstatus,isrepay", new QFilter[]{new QFilter("id","in",ageBillIdList)});
        Map<Object, DynamicObject> billStatusMap = Arrays.stream(agentPayBillDts).collect
                (Collectors.toMap(o->o.getPkValue(), Function.identity()));
        for (ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject chgBill = dataEntity.getDataEntity();
            if ("cas_agentpaybill".equals(chgBill.getString("sourcetype"))) {
                // Starts refused; the status checks below clear it.
                Boolean refused = true;
                DynamicObject agentBill = billStatusMap.get(chgBill.getLong("sourcebillid"));
                String billStatus = agentBill.getString("billstatus");
                boolean isRepay = agentBill.getBoolean("isrepay");
                // Payment change needs an audited source, or a saved source with isrepay set.
                if ("paychg".equals(chgBill.getString("chgtype"))) {
                    if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                        refused = false;
                    } else if (BillStatusEnum.SAVE.getValue().equals(billStatus) && isRepay) {
                        refused = false;
                    }
                    if (refused) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("源单已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。",
                                "PayInfoChgSaveValidator_2", "fi-cas-business", new Object[0]));
                        // A refused bill skips the period-date checks, so it gets at most this one
                        // status error.
                        continue;
                    }
                } else {
                    // Other change types accept a saved, submitted or audited source bill.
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

            // Receipt changes sourced from a pay apply bill skip the period-date check entirely.
            if(chgBill.getString("chgtype").equals("recchg") && chgBill.getString("sourcetype").equals("cas_payapplybill")) {
                continue;
            }
            long orgId = 0;
            DynamicObject org = null;
            // The org field is handled both as a plain Long id and as a loaded DynamicObject; both
            // paths give a numeric id, and a null org object gives 0.
            if(!(chgBill.get("org") instanceof Long)){
                org = chgBill.getDynamicObject("org");
                orgId = org==null?0:Long.parseLong(org.getPkValue().toString());
            }else{
                orgId = (long) chgBill.get("org");
            }
            String sourceType = chgBill.getString("sourcetype");
            DynamicObjectCollection entrys = (DynamicObjectCollection)chgBill.get("entrys");
            for(DynamicObject entry :entrys){
                // The current period and cs103 are looked up again on each entry, always with the
                // same orgId.
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
                boolean cs103 = SystemParameterHelper.getParameterBoolean(orgId, "cs103");
                Date afterbizdate = entry.getDate("afterbizdate");
                // An entry fails only when cs103 is false, afterbizdate and the current period
                // both exist, and afterbizdate is earlier than the period's beginDate; a date one
                // day before that begin date fails, while a date equal to it passes.
                if(!cs103&&afterbizdate!=null&&currentPeriod!=null&&afterbizdate.before(currentPeriod.getDate("beginDate"))) {
                    // One message is added for each offending entry, and other source types get no
                    // message even when the date test fails.
                    if("cas_paybill".equals(sourceType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("不允许录入当前期间之前的付款单！", "PaymentErrorCode_0", "fi-cas-business", new Object[0]));
                    }else if("cas_agentpaybill".equals(sourceType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("不允许录入当前期间之前的代发单！", "AgentPayErrorCode_37", "fi-cas-business", new Object[0]));
                    }
                }
            }
        }
    }

}
