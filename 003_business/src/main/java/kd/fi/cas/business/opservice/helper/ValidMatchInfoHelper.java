/*
 * Checks that the counterparty name on a bei_transdetail_cas transaction detail exists as base
 * data of the kind named by e_type, and throws KDBizException when it does not; bizDy itself is
 * never changed. validMatchInfo loads the detail by bizDy's sourcebillid and runs a name-equality
 * query against customers or suppliers, scoped by the detail's company, or against organisations
 * or users. A miss is handed to throwException, whose message key depends on thisType.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * @Description 校验流水匹配类型。如果收款类型为客户/供应商，则校验对方户名是否存在客户/供应商
 *              如果收款类型为业务组织，则校验是否存在名字与对方户名相同的业务组织 如果收款类型为个人，则校验是否存在名字与对方户名相同的用户
 */
public class ValidMatchInfoHelper {

	/**
	 * @param bizDy
	 * @param e_type
	 *            匹配类型
	 * @param thisType
	 *            rec收款,pay付款
	 */
	public static void validMatchInfo(DynamicObject bizDy, String e_type, String thisType) {
		// The load expects sourcebillid to point to an existing detail, whose oppunit and
		// company.id drive every later query.
		Long sourcebillid = bizDy.getLong("sourcebillid");
		String sourceSelector = "id,billno,oppunit,description,company.id,company,creditamount,debitamount";
		QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
		DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("bei_transdetail_cas", sourceSelector,
				new QFilter[] { sourceFilter });
		String oppunitName = transDetailDy.getString("oppunit");
		Long companyId = transDetailDy.getLong("company.id");

		String basedataSelector = "id,name,number";
		QFilter filter = new QFilter("name", "=", oppunitName);

		// e_type is compared with entity names through independent if statements, so a value
		// matching none of them passes silently. One match or many counts as success.
		if ("bd_customer".equals(e_type)) {
			DynamicObjectCollection customer = BaseDataServiceHelper.queryBaseData(
					"bd_customer", companyId, filter, basedataSelector);
			if (customer == null || customer.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.CUSTOMER.getName());
			}
		}
		if ("bd_supplier".equals(e_type)) {
			DynamicObjectCollection supplier = BaseDataServiceHelper.queryBaseData(
					"bd_supplier", companyId, filter, basedataSelector);
			if (supplier == null || supplier.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.SUPPLIER.getName());
			}
		}
		if ("bos_org".equals(e_type)) {
			DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", basedataSelector,
					new QFilter[] { filter });
			if (org == null || org.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
			}
		}
		if ("bos_user".equals(e_type)) {
			DynamicObject[] userobject = BusinessDataServiceHelper.load("bos_user",
					basedataSelector, new QFilter[] { filter });
			if (userobject == null || userobject.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
			}
		}
	}

	/**
	 * Picks the resource key by thisType, "rec" or "pay", and a thisType that is neither still
	 * throws, but with an empty message.
	 */
	private static void throwException(DynamicObject transDetailDy, String thisType, String name) {
		String oppunitName = transDetailDy.getString("oppunit");
		String billno = transDetailDy.getString("billno");
		String errorMsg = "";
		if ("rec".equals(thisType)) {
			errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在。",
					"validatorMatchType_0", "fi-cas-business", new Object[0]), billno, oppunitName, name);
		}
		if ("pay".equals(thisType)) {
			errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在。",
					"validatorMatchType_1", "fi-cas-business", new Object[0]), billno, oppunitName, name);
		}
		throw new KDBizException(errorMsg);
	}
}
