/*
 * Resolves the counterparty name on a source bill to a base-data record, writes that record's id
 * into bizDy's payer field (for "rec") or payee field (for "pay"), and throws KDBizException when
 * no match is found. Both public methods load the source bill by bizDy's sourcebillid, choose the
 * base-data kind from e_type, query by exact name and pass the chosen id to updatePayRecId. Misses
 * go through one of the two throwException overloads. validAndSetMatchInfo reads a transaction
 * detail, filters customers, suppliers and users by enable and status, and breaks ties between
 * several same-named customers or suppliers by bank account. validClaimNoticeInfo reads a claim
 * bill and takes the first match, with none of those filters and no tie-break.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * @Description 匹配类型 类型里进行校验，存在则填充收款人/付款人，否则报错。 1、客户/供应商，名称不存在则报错，名称对应唯一值则填充
 *              2、客户/供应商，名称对应多个值，则按银行账号匹配，存在则填充，否则报错
 *              3、个人/业务组织直接校验名称，存在则填充，否则报错
 */
public class ValidAndSetMatchInfoHelper {

	/**
	 * @param bizDy
	 * @param e_type
	 *            匹配类型
	 * @param thisType
	 *            rec收款,pay付款
	 */
	public static void validAndSetMatchInfo(DynamicObject bizDy, String e_type, String thisType) {
		Long sourcebillid = bizDy.getLong("sourcebillid");
		// oppbanknumber is selected only for the tie-break between several customers or suppliers
		// that share the counterparty name.
		String sourceSelector = "id,billno,oppunit,description,company.id,company,creditamount,debitamount,oppbanknumber";
		QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
		DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("bei_transdetail_cas", sourceSelector,
				new QFilter[] { sourceFilter });
		String oppunitName = transDetailDy.getString("oppunit");
		String oppbankNumber = transDetailDy.getString("oppbanknumber");
		Long companyId = transDetailDy.getLong("company.id");

		String basedataSelector = "id,name,number";
		// Matching is exact equality on name against the detail's oppunit text.
		QFilter filter = new QFilter("name", "=", oppunitName);
		// 数据状态已审批
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");

		// 客户——校验逻辑
		if (AsstActTypeEnum.CUSTOMER.getValue().equals(e_type)) {
			// entry_bank.bankaccount is selected so that each row's bank account can be compared
			// later, and companyId is passed as the organisation for the base-data query.
			DynamicObjectCollection customer = BaseDataServiceHelper.queryBaseData(
					"bd_customer", companyId, filter.and(enableFilter).and(statusFilter),
					String.join(",", basedataSelector, "entry_bank.bankaccount"));
			// Ids are gathered into a set so that rows sharing one id count once. A single
			// customer returned on two rows still takes the unique-value branch.
			Set<Object> idSet = customer.stream().map(obj -> obj.get("id")).collect(Collectors.toSet());
			// 名称不存在，报错
			if (customer.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.CUSTOMER.getName());
			} else if (idSet.size() == 1) {
				// 唯一值
				Object pkValue = customer.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			} else {
				// 比较银行账号
				Optional<DynamicObject> oppbank = customer.stream()
						.filter(item -> Objects.equals(oppbankNumber, item.get("entry_bank.bankaccount"))).findFirst();
				// With several distinct ids, the first row whose bank account equals oppbanknumber
				// wins, and Objects.equals lets a null account match a null number. No match
				// throws the "no unique value" message.
				if (oppbank.isPresent()) {
					Object pkValue = oppbank.get().get("id");
					updatePayRecId(pkValue, bizDy, thisType);
				} else {
					throwException(transDetailDy, AsstActTypeEnum.CUSTOMER.getName());
				}
			}
			// 供应商——校验逻辑
		} else if (AsstActTypeEnum.SUPPLIER.getValue().equals(e_type)) {
			// The supplier branch mirrors the customer branch step for step, including the
			// bank-account tie-break.
			DynamicObjectCollection supplier = BaseDataServiceHelper.queryBaseData(
					"bd_supplier", companyId, filter.and(enableFilter).and(statusFilter),
					String.join(",", basedataSelector, "entry_bank.bankaccount"));
			Set<Object> idSet = supplier.stream().map(obj -> obj.get("id")).collect(Collectors.toSet());
			if (supplier.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.SUPPLIER.getName());
				// 唯一值
			} else if (idSet.size() == 1) {
				Object pkValue = supplier.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			} else {
				// 比较银行账号
				Optional<DynamicObject> oppbank = supplier.stream()
						.filter(item -> Objects.equals(oppbankNumber, item.get("entry_bank.bankaccount"))).findFirst();
				if (oppbank.isPresent()) {
					Object pkValue = oppbank.get().get("id");
					updatePayRecId(pkValue, bizDy, thisType);
				} else {
					throwException(transDetailDy, AsstActTypeEnum.SUPPLIER.getName());
				}
			}
			// 业务组织——校验逻辑
		} else if (AsstActTypeEnum.COMPANY.getValue().equals(e_type)) {
			QFilter isBizOrgFilter = new QFilter("isbizorg", "=", "1");
			// Organisations are loaded without the enable or status filters but limited to
			// isbizorg = 1. When several share the name, the first one loaded is used.
			DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", basedataSelector,
					new QFilter[] { filter, isBizOrgFilter });
			if (org == null || org.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
			} else {
				Object pkValue = org[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
			// 个人——校验逻辑
		} else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(e_type)) {
			// Users are filtered by enable and status like customers, but any number of matches
			// resolves to the first element, with no bank-account check.
			DynamicObject[] userobject = BusinessDataServiceHelper.load("bos_user",
					basedataSelector, new QFilter[] { filter.and(enableFilter).and(statusFilter) });
			if (userobject == null || userobject.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
			} else {
				Object pkValue = userobject[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
	}

	/**
	 * Follows the same resolve-and-set flow, but the source is a cas_claimcenterbill whose org.id
	 * scopes the query, and e_type is compared against entity names. Each branch takes the first
	 * match with no enable, status or uniqueness check, and an e_type outside the four names
	 * leaves bizDy unchanged.
	 */
	public static void validClaimNoticeInfo(DynamicObject bizDy, String e_type, String thisType) {
		Long sourcebillid = bizDy.getLong("sourcebillid");
		String sourceSelector = "id,billno,oppunit,description,org.id,org";
		QFilter sourceFilter = new QFilter("id", "=", sourcebillid);
		DynamicObject transDetailDy = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", sourceSelector,
				new QFilter[] { sourceFilter });
		String oppunitName = transDetailDy.getString("oppunit");
		Long companyId = transDetailDy.getLong("org.id");

		String basedataSelector = "id,name,number";
		QFilter filter = new QFilter("name", "=", oppunitName);

		// 客户——校验逻辑
		if("bd_customer".equals(e_type)) {
			DynamicObjectCollection customer = BaseDataServiceHelper.queryBaseData("bd_customer",
					companyId, filter, basedataSelector);
			if (customer == null || customer.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.CUSTOMER.getName());
			} else {
				Object pkValue = customer.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}

		// 供应商——校验逻辑
		if("bd_supplier".equals(e_type)) {
			DynamicObjectCollection supplier = BaseDataServiceHelper.queryBaseData("bd_supplier",
					companyId, filter, basedataSelector);
			if (supplier == null || supplier.isEmpty()) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.SUPPLIER.getName());
			} else {
				Object pkValue = supplier.get(0).get("id");
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
		// 业务组织——校验逻辑
		if("bos_org".equals(e_type)) {
			DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", basedataSelector,
					new QFilter[] { filter });
			if (org == null || org.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.COMPANY.getName());
			} else {
				Object pkValue = org[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
		// 个人——校验逻辑
		if("bos_user".equals(e_type)) {
			DynamicObject[] userobject = BusinessDataServiceHelper.load("bos_user",
					basedataSelector, new QFilter[] { filter });
			if (userobject == null || userobject.length < 1) {
				throwException(transDetailDy, thisType, AsstActTypeEnum.EMPLOYEE.getName());
			} else {
				Object pkValue = userobject[0].getPkValue();
				updatePayRecId(pkValue, bizDy, thisType);
			}
		}
	}

	/**
	 * Writes pkValue into payer for "rec" or into payee for "pay", and any other thisType leaves
	 * bizDy untouched. The comparison is by string form: for example, pkValue 1001L and payer 1001
	 * both give "1001", so set is skipped.
	 */
	private static void updatePayRecId(Object pkValue, DynamicObject bizDy, String thisType) {
		String pkValueString = pkValue + "";
		if ("rec".equals(thisType)) {
			long payer = bizDy.getLong("payer");
			// 避免没有变化时更新
			if (!pkValueString.equals(payer + "")) {
				bizDy.set("payer", pkValue);
			}
		} else if ("pay".equals(thisType)) {
			long payee = bizDy.getLong("payee");
			if (!pkValueString.equals(payee + "")) {
				bizDy.set("payee", pkValue);
			}
		}
	}

	/**
	 * Builds the "base data does not exist" message from the detail's billno and oppunit plus the
	 * type name, with rec and pay loading different resource keys. Any other thisType still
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

	/**
	 * Called only when several records share the name and none matches the bank account, so its
	 * message reports that no unique value exists.
	 */
	private static void throwException(DynamicObject transDetailDy, String name) {
		String oppunitName = transDetailDy.getString("oppunit");
		String billno = transDetailDy.getString("billno");
		String errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）入账失败，“%2$s”%3$s基础数据不存在唯一值。",
				"validatorMatchType_2", "fi-cas-business", new Object[0]), billno, oppunitName, name);
		throw new KDBizException(errorMsg);
	}
}
