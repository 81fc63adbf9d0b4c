/*
 * Checks claim bills before audit, adding an error message for each failed rule without stopping.
 * Each bill must have detail rows. Each bill also needs a claim center bill whose billno equals
 * its claimno, loaded with one query per bill. If no such bill exists, the notice is reported as
 * cancelled. Otherwise the notice's claim status must fit the bill's claim type. When the notice
 * is partly or fully claimed and the pay amount is zero, the receipt/payment type, payment type
 * and payer must match the notice.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * 认领单审核提交校验器
 *
 */
@SuppressWarnings("unchecked")
public class ClaimBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The message variable is reused for every rule and record.
        String msg ;
        for(ExtendedDataEntity data :  this.dataEntities){
            // 校验明细
            DynamicObject claimData = data.getDataEntity();
            DynamicObjectCollection entryCol = claimData.getDynamicObjectCollection("entryentity");
            // A null or empty detail collection both fail, and the loop still goes on to the
            // notice checks for the same bill.
            if(entryCol == null ||  entryCol.size() < 1) {
                msg  = ResManager.loadKDString("请填充认领单,收款认领明细数据", "ClaimBillSubmitValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data,msg,ErrorLevel.Error);
            }
            String claimno = claimData.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            // The notice is matched by billno against this bill's claimno, querying once per bill.
            DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill","id,claimstatus,recpaytype,paymenttype,recpayer", new QFilter[]{billnoQf});
            // An empty result is treated as a cancelled claim notice, and the status checks are
            // skipped.
            if(bills==null ||  bills.length == 0){
                msg  = ResManager.loadKDString("认领单已取消通知认领", "ClaimBillSubmitValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data,msg,ErrorLevel.Error);
            }else {
                // 校验认领单的单据类型，单据类型为认领时，认领通知单认领状态是('待认领'or'部分认领'or'已认领')，才允许审核
                String claimtype = claimData.getString("claimtype");
                // If several bills share the billno, only the first returned one is consulted.
                DynamicObject cas_claimnoticebill = bills[0];
                String claimstatus = cas_claimnoticebill.getString("claimstatus");
                // CLAIM-type bills need the notice to be waiting, partly claimed or claimed.
                if(StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    if(!(ClaimStatusEnum.WAIT.getValue().equals(claimstatus) || ClaimStatusEnum.PART.getValue().equals(claimstatus) || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))) {
                        msg = ResManager.loadKDString("通知单不为待认领、部分认领、已认领，无法审核认领单，请进行申诉处理", "ClaimBillSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }
                }
                // 校验认领单的单据类型，单据类型为变更时，认领通知单认领状态('已确认'or'变更中')，才允许审核
                if(StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())) {
                    if(!(ClaimStatusEnum.SURE.getValue().equals(claimstatus) || ClaimStatusEnum.CHANGE.getValue().equals(claimstatus))) {
                        msg = ResManager.loadKDString("通知单不为已确认、变更中，无法审核变更单", "ClaimBillSubmitValidator_8", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }
                }
                // 校验认领单的单据类型，单据类型为申诉/调整申诉 时，认领通知单认领状态('已确认'or'申诉中')，才允许审核
                if(StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue()) ||
                        StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue())) {
                    // APPEAL and ADJUST bills both need the notice to be confirmed or under
                    // appeal; claim types outside all three groups skip the status rules.
                    if(!(ClaimStatusEnum.SURE.getValue().equals(claimstatus) || ClaimStatusEnum.APPEAL.getValue().equals(claimstatus))) {
                        msg = ResManager.loadKDString("通知单不为已确认、申诉中，无法审核申诉单", "ClaimBillSubmitValidator_9", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }
                }

                // 若认领通知单认领状态是部分认领 or 已认领，且认领单付款金额为0，则校验认领单的 收款类型 + 付款类型 + 付款人 是否都与认领通知单一致
                BigDecimal payAmount = claimData.getBigDecimal("payamount");
                // For example, a notice in PART status with payamount 0.00 runs the consistency
                // check, while a payamount of 10 skips it.
                if((ClaimStatusEnum.PART.getValue().equals(claimstatus) || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) && payAmount.compareTo(BigDecimal.ZERO) == 0) {
                    // 通知单
                    Long recpaytype = (Long) cas_claimnoticebill.getDynamicObject("recpaytype").getPkValue();
                    String paymenttype = cas_claimnoticebill.getString("paymenttype");
                    String recpayer = cas_claimnoticebill.getString("recpayer");

                    // 认领单
                    Long recpaytypeDy = (Long) claimData.getDynamicObject("recpaytype").getPkValue();
                    String paymenttypeStr = claimData.getString("paymenttype");
                    String recpayerDy = claimData.getString("recpayer");

                    // 比较收款类型、付款类型、付款人
                    if(recpaytypeDy.compareTo(recpaytype) != 0  || !StringUtils.equals(paymenttypeStr, paymenttype) || !StringUtils.equals(recpayerDy, recpayer)) {
                        msg = ResManager.loadKDString("认领通知单与认领单 收款类型,付款类型,付款人,数据存在不一致", "ClaimBillSubmitValidator_3", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data,msg,ErrorLevel.Error);
                    }
                }

            }
        }
    }

}
