/*
 * Validates period-end checkout records for the cashier module. A record is rejected when its
 * checkout status shows it running or already done, or when an organization parameter requires
 * that no receipt, payment, agent payment or currency exchange bill dated inside the period is
 * still pending, or when no following period exists. getErrMsg runs the bill and period checks in
 * a fixed order, adds the first failure as an error and returns its text. validate then writes
 * that text and status 4 onto the stored record.
 */
package kd.fi.cas.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 结账校验：检查结账状态、期间内未完成的收付款及兑换单据，以及是否存在下一期间
 */
public class CheckOutValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Status 2 and 3 each add their own error but do not stop the loop body, so getErrMsg
		// still runs and may add a second message for the same record.
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject checkOut = data.getDataEntity();
			if (checkOut.getInt("checkoutstatus") == 2) {
				addErrorMessage(data,ResManager.loadKDString("正在结账，不能重复执行结账！", "FinalCheckOutCheckOp_1", "fi-cas-opplugin", new Object[0]));// "正在结账，不能重复执行结账！"
			}
			if (checkOut.getInt("checkoutstatus") == 3) {
				addErrorMessage(data,ResManager.loadKDString("已经结账成功，不能再结账！", "FinalCheckOutCheckOp_2", "fi-cas-opplugin", new Object[0]));// "已经结账成功，不能再结账！"
			}
			// Loads the persisted checkout record by the entity's id; the failure status below is
			// saved on this loaded copy, not on the entity under validation.
			DynamicObject finalcheckout = BusinessDataServiceHelper.loadSingle(data.getDataEntity().getLong("id"), "cas_finalcheckout");
			String errMsg = getErrMsg(data);
			// Records at status 2 or 3 keep their stored status even when a bill or period check
			// also fails.
			if (null != errMsg && checkOut.getInt("checkoutstatus") != 2 && checkOut.getInt("checkoutstatus") != 3){
				// Any failed check leaves a stored record that is neither running nor checked out
				// at status 4, with the first failing reason as its message.
				DynamicObjectHelper.setValue(finalcheckout, "checkoutstatus", 4);
				DynamicObjectHelper.setValue(finalcheckout, "checkoutmsg", errMsg);
				SaveServiceHelper.save(new DynamicObject[] { finalcheckout });
			}
		}
	}

	/**
	 * True when at least one receipt bill of the organization has a business date in the inclusive
	 * range start..end and is submitted, audited or in progress.
	 */
	private boolean haveUnReceiveBill(long orgId, Date start, Date end) {
		QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue() }) };
		return QueryServiceHelper.exists("cas_recbill", filters);
	}

	private boolean haveUnPayBill(long orgId, Date start, Date end) {
		QFilter[] filters = { new QFilter("org", "=", orgId),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue() }) };
		return QueryServiceHelper.exists("cas_paybill", filters);
	}

	private boolean haveUnPayAgentBill(long orgId, Date start, Date end) {
		QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)),
				new QFilter("bizdate", ">=", start), new QFilter("bizdate", "<=", end),
				new QFilter("billstatus", "in", new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue() }) };
		return QueryServiceHelper.exists("cas_agentpaybill", filters);
	}

	/**
	 * Unlike the other three checks, exchange bills are filtered on exchange date, and only
	 * submitted or audited ones count; in-progress bills do not block checkout.
	 */
	private boolean haveUnPayExchangeBill(long orgId, Date start, Date end) {
		QFilter[] filters = { new QFilter("org", "=", orgId),
				new QFilter("exchangedate", ">=", start), new QFilter("exchangedate", "<=", end),
				new QFilter("billstatus", "in", new String[] { BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue() }) };
		return QueryServiceHelper.exists("cas_exchangebill", filters);
	}

	/**
	 * Returns null when every check passes; otherwise it returns the message of the first failing
	 * check, which has already been added as an error, so at most one bill message is reported.
	 */
	private String getErrMsg(ExtendedDataEntity finalcheckout) {
		String msg = null;
		long orgId = finalcheckout.getDataEntity().getDynamicObject("org").getLong("id");
		DynamicObject period = finalcheckout.getDataEntity().getDynamicObject("period");
		// Reloads the period by id to read its begin and end dates, which bound all four bill
		// queries inclusively.
		period = PeriodHelper.getPeriodById(period.getLong("id"));
		Date periodStart = period.getDate("begindate");
		Date periodEnd = period.getDate("enddate");
		// Parameter cs087 is read first, so the receipt query is skipped when the parameter is
		// off.
		if (SystemParameterHelper.getParameterBoolean(orgId, "cs087")	&& haveUnReceiveBill(orgId, periodStart, periodEnd)) {
			msg = ResManager.loadKDString("有未收款的收款单，不能结账！", "FinalCheckOutCheckOp_3", "fi-cas-opplugin",
					new Object[0]);// "有未收款的收款单，不能结账！"
			addErrorMessage(finalcheckout,msg);
			return msg;
		}
		// Parameter cs092 gates the payment, agent payment and exchange checks together, run in
		// that order.
		if (SystemParameterHelper.getParameterBoolean(orgId, "cs092")) {
			if (haveUnPayBill(orgId, periodStart, periodEnd)) {
				msg = ResManager.loadKDString("有未付款的付款单，不能结账！", "FinalCheckOutCheckOp_4",
						"fi-cas-opplugin", new Object[0]);// "有未付款的付款单，不能结账！"
				addErrorMessage(finalcheckout,msg);
				return msg;
			}
			if (haveUnPayAgentBill(orgId, periodStart, periodEnd)) {
				msg = ResManager.loadKDString("有未付款的代发单，不能结账！", "FinalCheckOutCheckOp_5",
						"fi-cas-opplugin", new Object[0]);// "有未付款的代发单，不能结账！"
				addErrorMessage(finalcheckout,msg);
				return msg;
			}
			if (haveUnPayExchangeBill(orgId, periodStart, periodEnd)) {
				msg = ResManager.loadKDString("有未兑换的外币兑换单，不能结账！", "FinalCheckOutCheck_7",
						"fi-cas-opplugin", new Object[0]);// "有未兑换的外币兑换单，不能结账！"
				addErrorMessage(finalcheckout,msg);
				return msg;
			}
		}

		// Reached only when no bill check failed; a missing next period sets msg, which falls
		// through to the return.
		DynamicObject nextPeriod = PeriodHelper.getNextPeriod(period.getLong("id"));
		if (nextPeriod == null) {
			msg = ResManager.loadKDString("没有下一期间，不能进行结账，请先去期间基础资料进行维护！",
					"FinalCheckOutCheckOp_6", "fi-cas-opplugin", new Object[0]);// "没有下一期间，不能进行结账，请先去期间基础资料进行维护！"
			addErrorMessage(finalcheckout, msg);
		}

		return msg;
	}

}
