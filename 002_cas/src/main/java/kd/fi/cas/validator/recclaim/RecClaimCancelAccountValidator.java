/*
 * Checks whether a receipt claim notice may have its claim result cancelled. Each notice must be
 * in the confirmed state and must not hold a row of another claim type while its payment amount is
 * zero. Every receipt and payment bill generated from it, apart from those in CHARGEBANK status,
 * must still be in the saved state. Messages accumulate, so one notice can get several errors.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * 认领通知单取消认领结果
 */
public class RecClaimCancelAccountValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			// #1 校验认领通知单当前状态是确认，否则提示：只有认领通知单状态为 “已确认”的才能进行取消认领结果操作
			String claimstatus = info.getString("claimstatus");
			// A wrong state is reported but does not stop the later checks for the same notice.
			if (!ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
				this.addMessage(dataEntity, ResManager.loadKDString("只有认领通知单状态为 “已确认”的才能进行取消认领结果操作",
						"RecClaimCancelAccountValidator_0", "fi-cas-opplugin", new Object[0]),ErrorLevel.Error);
			}
			BigDecimal payAmount = info.getBigDecimal("payamount");

			// #2 认领通知单行认领类型不为认领，且付款金额为0，提示：认领通知单已发生该认领类型，不能取消认领结果。
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				String claimType = entry.getString("e_claimtype");
				// Non-claim row types block cancellation only when payamount is zero; break limits
				// this to one message, naming the type of the first such row.
				if (!ClaimTypeEnum.CLAIM.getValue().equals(claimType)
						&& payAmount.compareTo(BigDecimal.ZERO) == 0) {
					this.addMessage(dataEntity, String.format(ResManager.loadKDString("认领通知单已发生%s，不能取消认领结果。",
							"RecClaimCancelAccountValidator_2", "fi-cas-opplugin", new Object[0]),
							ClaimTypeEnum.getName(claimType)), ErrorLevel.Error);
					break;
				}
			}
			// Bills are linked through sourcebillid equal to the notice's primary key, and bills
			// in CHARGEBANK status are left out.
			DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
					"id,billstatus,hotaccount", new QFilter[] {
							new QFilter("sourcebillid", "=", info.getPkValue()),
							new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue()) });
			if (recBills != null && recBills.length > 0) {
				for (DynamicObject recBill : recBills) {
					// 除未认领且热点账户的收款单外，收款单必须为暂存状态
					if ((!info.getBoolean("isunclaim") || !recBill.getBoolean("hotaccount"))) {
						if (!BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus"))){
							this.addMessage(dataEntity, ResManager.loadKDString("收款单非暂存状态，不能取消认领结果！",
									"RecClaimCancelAccountValidator_1", "fi-cas-opplugin", new Object[0]),ErrorLevel.Error);
							break;
						}
					}
				}

			}
			DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
					"id,billstatus,sourcebilltype,sourcebillid", new QFilter[] {
							new QFilter("sourcebillid", "=", info.getPkValue()),
							new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue()) });
			// Payment bills from the notice follow the same saved-state rule, with no hot-account
			// exemption.
			if (recBills != null && payBills.length > 0) {
				for (DynamicObject payBill : payBills) {
					if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))){
						this.addMessage(dataEntity,ResManager.loadKDString("付款单非暂存状态，不能取消认领结果！", 
								"RecClaimCancelAccountValidator_3", "fi-cas-opplugin", new Object[0]), ErrorLevel.Error);
						break;
					}
				}
			}
		}
	}
}
