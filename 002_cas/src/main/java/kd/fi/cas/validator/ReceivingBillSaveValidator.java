/*
 * Validates receiving bills before they are saved, adding messages to each bill in the batch
 * rather than stopping at the first problem. For every bill it checks the header amount against a
 * fixed ceiling, the bank and cash accounts for exclusivity, and each entry's received amount and
 * their total against the header amount. It then compares the amount with the stored copy for
 * virtual bills and when the supplementary-contract option flag is present. It also runs
 * downstream reverse-operation checks when the organization-split flag is set, enforces the
 * summary length from field metadata, and requires a virtual bank account when the settlement type
 * is virtual.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 收款单保存校验
 */
public class ReceivingBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivingbill = dataEntity.getDataEntity();
            BigDecimal sumAmt = receivingbill.getBigDecimal("actrecamt");
            // The ceiling is 10 to the 13th; because the test is "ceiling <= amount", an amount of
            // exactly 10000000000000 is already rejected.
            BigDecimal scopeOfAmount = BigDecimal.valueOf(Math.pow(10D, 13D));
            if (scopeOfAmount.compareTo(sumAmt) <= 0) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("收款金额超过最大值！", "ReceivingBillSaveValidator_15", "fi-cas-opplugin")));
            }
            // Both account fields may be empty; only having both filled is reported.
            if (receivingbill.getDynamicObject("accountcash") != null && receivingbill.getDynamicObject("accountbank") != null) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("银行账号和现金账号不能同时存在", "PaymentSaveValidator_5", "fi-cas-opplugin")));
            }
            // 校验分录实收金额之和与收款金额相等
            DynamicObjectCollection entrys = receivingbill.getDynamicObjectCollection("entry");
            BigDecimal amt = BigDecimal.ZERO;
            // A zero entry is reported with its 1-based row number but still joins the total, so
            // other rows are checked too.
            for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				BigDecimal actAmt = entry.getBigDecimal("e_actamt");
				if(actAmt.compareTo(BigDecimal.ZERO)==0) {
					//实收金额不能等于0
					this.addMessage(dataEntity,
							String.format(ResManager.loadKDString("第%s行分录中的实收金额不能等于0！", "ReceivingBillSaveValidator_5", "fi-cas-business"),i+1));
				}
                amt = amt.add(actAmt);
            }
            // compareTo ignores scale, so entries of 30.00 and 70 against a header of 100 pass,
            // while 30 and 60 against 100 are reported.
            if (receivingbill.getBigDecimal("actrecamt").compareTo(amt) != 0) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("分录中实收金额总和与单据头收款金额不相等！", "ReceivingBillSaveValidator_6", "fi-cas-opplugin")));
            }

			// Reads the stored record by primary key, so the virtual-bill check only runs when a
			// saved record with that key exists.
			DynamicObject[] recVirtBill = BusinessDataServiceHelper.load("cas_recbill",
					"id,sourcebilltype,isvirtual,actrecamt", new QFilter[] { new QFilter("id", "=", receivingbill.getPkValue()) });
			if(!EmptyUtil.isEmpty(recVirtBill)) {
				boolean isvirtual = recVirtBill[0].getBoolean("isvirtual");
	            String sourcebilltype = recVirtBill[0].getString("sourcebilltype");
	            //虚拟收款单保存时校验收款金额未被修改
	            if(isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && "cas_recbill".equals(sourcebilltype)) {
	            	//已保存的收款金额
		            BigDecimal actRecAmtDB = recVirtBill[0].getBigDecimal("actrecamt");
		            //当前单据的实收金额
		            BigDecimal currentActRecAmt = receivingbill.getBigDecimal("actrecamt");
		            // Compares the amount being saved with the stored one; a current amount of
		            // null skips the check.
		            if(currentActRecAmt!=null&&currentActRecAmt.compareTo(actRecAmtDB)!=0) {
		            	//实收金额和已保存金额不一致，保存失败
		                this.addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值【%s】不一致,不能保存", "ReceivingBillSaveValidator_3", "fi-cas-opplugin")
		                		,actRecAmtDB));
		            }
	            }
			}
            
			// 补充合同保存时校验收款金额未被修改
			if (this.getOption().containsVariable("save_issupplecontract")) {
				// The flag is removed on the first bill that sees it, so later bills in the same
				// batch skip this comparison.
				this.getOption().removeVariable("save_issupplecontract");
				BigDecimal currentActRecAmt = receivingbill.getBigDecimal("actrecamt");
				DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(receivingbill.getPkValue(),
						"cas_recbill", "actrecamt");
				BigDecimal actRecAmt = recbillDO.getBigDecimal("actrecamt");
				String actRecAmtSting ="";
				// When CasHelper.isEmpty reports either amount, the message is raised with an
				// empty string inside the brackets.
				if (CasHelper.isEmpty(actRecAmt) || CasHelper.isEmpty(currentActRecAmt)) {
					this.addMessage(dataEntity, String.format(
							ResManager.loadKDString("修改后的收款金额数值与原来金额数值【%s】不一致,不能保存", "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), actRecAmtSting));
				}else {
					// Rounding is for the message only; for example 1234.565 is shown as 1234.57,
					// while the comparison below uses the unrounded value.
					actRecAmtSting = actRecAmt.setScale(2, RoundingMode.HALF_UP).toString();
					if (currentActRecAmt.compareTo(actRecAmt) != 0) {
						// 实收金额和已保存金额不一致，保存失败
						this.addMessage(dataEntity, String.format(
								ResManager.loadKDString("修改后的收款金额数值与原来金额数值【%s】不一致,不能保存", "ReceivingBillSaveValidator_3", "fi-cas-opplugin"), actRecAmtSting));
					}
					
				}

			}
            
            //组织拆分时校验下游单据的反向操作
            if(this.getOption().containsVariable("save_orgsdivide")) {
	            // Asks the reverse-operation validator to check downstream bills of these two
	            // types for the bill being split.
	            List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
				ValidateReclateOperation reclateOperation = new ValidateReclateOperation(receivingbill);
				reclateOperation.targetBillReverseOpValidate(targetStrings);
            }
            //校验摘要长度是否超长
			String comment = receivingbill.getString("txt_description");
			// The limit comes from the entity's metadata, so the field must be defined as a text
			// property for the cast to hold.
			TextProp property = (TextProp) receivingbill.getDataEntityType().getProperties().get("txt_description");
			int maxLenth = property.getMaxLenth();
			// With a limit of 255, a 256-character summary is reported together with the bill
			// number.
			if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
				this.addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s: 字段“摘要”输入长度超出限定范围[0,%2$s]", "ReceivingBillSaveValidator_9", "fi-cas-opplugin"), receivingbill.getString("billno"),maxLenth));
			}
			//虚拟结算方式只能选择虚拟银行账号
            DynamicObject settletype = receivingbill.getDynamicObject("settletype");
            DynamicObject accountbank = receivingbill.getDynamicObject("accountbank");
            // Queries the visible virtual bank accounts for each bill in the loop.
            DynamicObject[] virtualAccts = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
            // When no virtual accounts exist, any account fails the virtual settlement check.
            if(accountbank!=null){
            	// Counts the virtual accounts whose primary key matches the chosen bank account; a
            	// result of 0 means the account is not virtual.
            	long count = Arrays.stream(virtualAccts).map(o->accountbank.getPkValue().equals(o.getPkValue())).filter(o->o).count();
            	if(BaseDataHelper.isSettleTypeVirtual(settletype) && count == 0){
            		this.addMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户","ReceivingBillSaveValidator_12", "fi-cas-opplugin"));
            	}
            }
        }
    }
}
