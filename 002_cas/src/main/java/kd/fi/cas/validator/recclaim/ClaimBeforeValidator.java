/*
 * Checks notice records before a claim operation, one error message per failed rule per record.
 * The selected records are first grouped by business type and their bill numbers collected. The
 * current user's saved or submitted claim bills of claim type CLAIM whose claimno matches a
 * selected bill number are loaded in one query and grouped by claimno. Each record is then checked
 * for claim status, a mixed pay/receipt selection, unclaimed amount, an existing submitted claim
 * bill, and a recent saved claim bill with several detail rows. Failures only add messages, so
 * every rule runs for every record.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 *认领前校验，暂保存情况下，不允许同一用户多条暂存
 */
@SuppressWarnings("unchecked")
public class ClaimBeforeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Grouping the whole batch by business type lets each record see whether the selection
        // mixes "pay" with "rec" or "recticket".
        Map<String,List<ExtendedDataEntity>>  businessType = Arrays.stream(this.dataEntities).collect(Collectors.groupingBy(o->o.getDataEntity().getString("businesstype")));
        // Bill numbers of all selected records feed a single batch query instead of one query per
        // record.
        List<String> billNoList = Arrays.stream(this.dataEntities).map(o-> o.getDataEntity().getString("billno")).collect(Collectors.toList());
        List<Object> billStatusList=new ArrayList<>();
        billStatusList.add(BillStatusEnum.SUBMIT.getValue());
        billStatusList.add(BillStatusEnum.SAVE.getValue());
        QFilter qFilter = new QFilter("claimno","in",billNoList);
        QFilter billstatusQf = new QFilter("billstatus","in",billStatusList);
        // Only claim bills created by the logged-in user are matched, so other users' bills never
        // trigger the checks below.
        QFilter creatorQf = new QFilter("creator","=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter claimtypeQf = new QFilter("claimtype","=", ClaimTypeEnum.CLAIM.getValue());
        // The loaded fields include createtime and entryentity, which the saved-bill check below
        // reads.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill","id,claimno,billstatus,createtime,entryentity",new QFilter[]{qFilter,billstatusQf,creatorQf,claimtypeQf});
        // Keyed by claimno so each notice record can find its claim bills by its own billno.
        Map<String,List<DynamicObject>> claimMap = Arrays.stream(claimBills).collect(Collectors.groupingBy(o->o.getString("claimno")));
        String msg;
        for(ExtendedDataEntity data : this.dataEntities){
            DynamicObject claimData = data.getDataEntity();
            BigDecimal unClaimAmount = claimData.getBigDecimal("unclaimamount");
            //只有待认领、部分认领、已认领的记录可以认领
            if (!StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.WAIT.getValue()) &&
                    !StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.PART.getValue())
                    && !StringUtils.equals(claimData.getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue())) {
                // Any claim status other than waiting, partial or claimed fails this rule.
                msg = ResManager.loadKDString("只有可认领的记录，才能进行认领操作", "ClaimNoticeEditPlugin_31", "fi-cas-formplugin", new Object[0]);
                this.addMessage(data,msg,ErrorLevel.Error);
            }

            //支持超额认领时，未认领金额可能为负数
            boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"),"cs120");

            // The condition depends only on the whole batch, so when it holds every selected
            // record gets the same error; for example, selecting one "pay" and one "rec" record
            // flags both.
            if(businessType.containsKey("pay") && (businessType.containsKey("rec") || businessType.containsKey("recticket"))){
                msg = ResManager.loadKDString("批量认领不同时支持付款和收款，请重新选择", "ClaimBeforeValidator_3", "fi-cas-formplugin", new Object[0]);
                this.addMessage(data,msg,ErrorLevel.Error);
            }

            //未认领金额小于等于0，不支持认领
            if(!isExcess && unClaimAmount.compareTo(BigDecimal.ZERO) <= 0) {
                // When cs120 is off, zero or negative amounts fail; for example, 0.00 compared
                // with zero gives 0, which counts as not greater than 0.
                msg = ResManager.loadKDString("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择", "ClaimBeforeValidator_0", "fi-cas-formplugin", new Object[0]);
                this.addMessage(data,msg,ErrorLevel.Error);
            }

            // Null when the current user has no saved or submitted claim bill for this notice.
            List<DynamicObject> claimblls  = claimMap.get(claimData.getString("billno"));
            if(null != claimblls && claimblls.size() > 0){
                //存在已提交的单据
                List<DynamicObject> submitDtList = claimblls.stream().filter(o->BillStatusEnum.SUBMIT.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
                // A single submitted bill is enough to block, whatever saved bills exist.
                if(null != submitDtList && submitDtList.size() > 0){
                    msg = ResManager.loadKDString("当前用户已有已提交的认领单，不能认领/批量认领，请重新选择", "ClaimBeforeValidator_1", "fi-cas-formplugin", new Object[0]);
                    this.addMessage(data,msg,ErrorLevel.Error);
                }
            }
            if(null != claimblls){
                // Saved bills are checked separately from submitted ones, so one record can
                // receive both errors.
                List<DynamicObject> claimbllsSave  = claimblls.stream().filter(o->BillStatusEnum.SAVE.getValue().equals(o.get("billstatus"))).collect(Collectors.toList());
                if(null != claimbllsSave && claimbllsSave.size() > 0){
                    //暂存中存在多条的单据
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_claimbill");
                    // This empty object is replaced on the first pass of the loop, because the
                    // list here is non-empty.
                    DynamicObject recentObj = new DynamicObject(entityType);
                    Date recentDate = null;
                    // recentDate is set only from the first bill, so each bill is compared with
                    // that first date, and the last bill in list order created after it is kept;
                    // with create times 1, 3, 2 the third bill is kept.
                    for(DynamicObject claimbill:claimbllsSave) {
                        Date createtime = claimbill.getDate("createtime");
                        if(recentDate == null) {
                            recentDate = createtime;
                            recentObj = claimbill;
                        }
                        recentObj = createtime.compareTo(recentDate) > 0 ? claimbill:recentObj;
                    }
                    if(CasHelper.isNotEmpty(recentObj)) {
                        // Only a kept saved bill with two or more detail rows blocks the claim;
                        // one row is allowed.
                        if(recentObj.getDynamicObjectCollection("entryentity").size() > 1){
                            msg  = ResManager.loadKDString("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择", "ClaimBeforeValidator_2", "fi-cas-formplugin", new Object[0]);
                            this.addMessage(data,msg,ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }
}
