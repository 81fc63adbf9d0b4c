/*
 * Checks receiving bills before unaudit. It first looks up, in one batch query, which bill ids are
 * still locked by a distributed transaction. It then reports an error for each locked bill and for
 * each bill whose status is not the audited value. The two checks are independent, so one bill can
 * receive both errors.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * @description: 收款单反审核单据校验
 */

public class ReceivingBillUnAuditValidator extends AbstractValidator {
	@Override
	public void validate() {
		ReceivErrorCode receivErrorCode = new ReceivErrorCode();
		//分布式事务锁校验
		List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
		List<String> lockedIds = TxCheckUtil.getLocked(ids);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			if (lockedIds.contains(entity.getString("id"))) {
				String error = ResManager.loadKDString("还在分布式事务中，不能操作.", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
				this.addMessage(dataEntity, error, ErrorLevel.Error);
			}
			DynamicObject info = dataEntity.getDataEntity();
			String billStatus = info.getString("billstatus");
			// Only bills in the audited state can be unaudited; every other status value gets the
			// error code's message.
			if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
				String content = receivErrorCode.STATUS_CANNOT_UNAUDIT().getMessage();
				this.addMessage(dataEntity, content, ErrorLevel.Error);
			}
		}
	}
}
