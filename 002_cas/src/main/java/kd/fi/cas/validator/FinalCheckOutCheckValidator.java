/*
 * Decides whether period-end checkout may proceed for the batch. A BalanceCalculateService
 * receives the organizations and their checkout records and returns balance adjustment rows. Each
 * row must show finished reconciliation initialization, and, where its organization's setting
 * requires it, equal adjusted journal and statement balances. The first failing row adds a fatal
 * error and ends validation for the whole batch, skipping the general ledger check, which
 * otherwise runs per record when enabled. The static getBalanceAdjust makes the same
 * adjusted-balance comparison for one account and currency from stored journal and statement
 * lines.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 结账检查
 */
public class FinalCheckOutCheckValidator extends AbstractValidator {

	public FinalCheckOutCheckValidator(BalanceCalculateService service) {
		// The service must be supplied here; validate sets its organization list and map and then
		// reads them back.
		this.service = service;
	}

	private static final Log logger = LogFactory.getLog(FinalCheckOutCheckValidator.class);
	// 调用服务封装类
	private BalanceCalculateService service;

	@Override
	public void validate() {
		// 未完成初始化或初始化后对账不平（日记账和对账单余额不等），不能结账
		Map<Long,DynamicObject> orgDynamic = new HashMap<>(dataEntities.length);
		Map<Long,ExtendedDataEntity> orgExtendedDataEntity = new HashMap<>(dataEntities.length);
		// Both maps are keyed by org id, so with two records for one organization the later record
		// replaces the earlier one.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject finalCheckout = this.dataEntities[i].getDataEntity();
			Long orgId = finalCheckout.getDynamicObject("org").getLong("id");
			orgDynamic.put(orgId, finalCheckout);
			orgExtendedDataEntity.put(orgId, this.dataEntities[i]);
		}
		// Unlike the maps, this list keeps duplicate ids and record order.
		List<Long> orgIdList = Arrays.stream(dataEntities).map(o->o.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());
		service.setOrgList(orgIdList);
		service.setOrgDynamic(orgDynamic);
		// Each returned row carries an org, a bank account id, a currency id and the adjusted
		// journal and statement amounts.
		List<DynamicObject> adjustList = service.calc();

		Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());

		for (int i = 0; i < adjustList.size(); i++) {
			BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
			BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
			Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
			DynamicObject finalCheckout = orgDynamic.get(orgId);

			// A row whose org has not finished reconciliation initialization fails the batch at
			// once: later rows are not checked and the ledger check below is skipped.
			if(!FinalCheckOutHelper.getInstance().isFinishInit(finalCheckout)) {
				addMessage(orgExtendedDataEntity.get(orgId),ResManager.loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账",
						"FinalCheckOutCheckValidator_1", "fi-cas-common", new Object[0]), ErrorLevel.FatalError);
				removeAdjustOrgIds.add(orgId);
				removeAdjust(adjustList,removeAdjustOrgIds);
				return;

			}
			// compareTo ignores scale, so a value such as 0.00 is replaced by plain zero; the
			// comparison below is unaffected, and only the logged values change.
			if (adjustStatementAmt.compareTo(BigDecimal.ZERO) == 0) {
				adjustStatementAmt = BigDecimal.ZERO;
			}
			if (adjustJournalAmt.compareTo(BigDecimal.ZERO) == 0) {
				adjustJournalAmt = BigDecimal.ZERO;
			}
			// 未启用对账或对账平衡，允许结账
			DynamicObject orgCheckout = service.getOrgDynamic().get(orgId);
			// When this is false, unequal adjusted amounts do not block checkout for the org.
			Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(orgCheckout);
			logger.info("=======结账平不平：adjustJournalAmt：{}， adjustStatementAmt：{}",adjustJournalAmt,adjustStatementAmt);
			// Example: an adjusted journal of 1000.00 against a statement of 980.00 with
			// checkBalance true produces the fatal error and ends validation; equal amounts, or
			// checkBalance false, move on to the next row.
			if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0 && checkBalance) {
				String curMes = "";
				Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
				DynamicObject bankAccount = AccountBankHelper.getAccountBankById(bankAccountId);
				Long currency = adjustList.get(i).getLong("currency_id");
				DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
				// Finds the display name of the row's currency among the bank account's
				// currencies; if none matches, the message shows an empty currency.
				for (DynamicObject cur : currencyCol) {
					Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
					if (currency.compareTo(currencyId) == 0) {
						curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
					}
				}
				DynamicObject org = OrgHelper.getOrgById(orgId);
				String msg = StringUtils.formatMessage(ResManager.loadKDString(
						"组织：{0}、账户：{1}、币别：{2}对应的余额调节表调整后余额不平，不能结账！",
						"FinalCheckOutCheckValidator_0", "fi-cas-opplugin", new Object[0]),
						new Object[] { org.getString("name"), bankAccount.getString("bankaccountnumber"), curMes });// "余额调节表调整后余额不平，不能结账！"
				logger.info("=======日记账余额" + adjustJournalAmt + "---对账单" + adjustStatementAmt);
				addMessage(orgExtendedDataEntity.get(orgId), msg, ErrorLevel.FatalError);
				removeAdjustOrgIds.add(orgId);
				removeAdjust(adjustList,removeAdjustOrgIds);
				return;
			} 

		}
		//移除对账不平的，余下均为对账平的
		removeAdjust(adjustList,removeAdjustOrgIds);

		//总账检查
		for (int i = 0; i < this.dataEntities.length; i++) {
			// Reached only when every adjustment row passed; each record's org and period are then
			// checked against the general ledger when that org has the check enabled.
			DynamicObject finalcheckout = this.dataEntities[i].getDataEntity();
			long orgId = finalcheckout.getDynamicObject("org").getLong("id");
			DynamicObject period = finalcheckout.getDynamicObject("period");
			if(GLBusinessHelper.isCheckWithGl(orgId)) {
				logger.info("gl check start");
				GLBusinessHelper.checkWithGL(orgId, period.getLong("id"), Boolean.FALSE);
			}
		}
	}

	/**
	 * Removes from adjustList, in place, every row whose org id is in the given set; an empty set
	 * returns without scanning the list.
	 */
	private void removeAdjust(List<DynamicObject> adjustList,Set<Long> removeAdjustOrgIds) {
		if (removeAdjustOrgIds.size() == 0) {
			return ;
		}
		Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
		for (int i = 0; i < adjustList.size(); i++) {
			DynamicObject adjust = adjustList.get(i);
			Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
			if (removeAdjustOrgIds.contains(orgId)) {
				removeAdjust.add(adjust);
			}
		}
		if (removeAdjust.size() > 0) {
			adjustList.removeAll(removeAdjust);
		}
	}


	/**
	 * 检查账户调节表是否平账
	 */
	public static Boolean getBalanceAdjust(Long orgId, Long accountId, Long currencyId, Date endDate) {
		BalanceCountService balanceService = new BalanceCountService();
		PeriodHelper.getCasInitInfo(orgId);
		// Both opening balances are taken as of endDate for the given account and currency; the
		// unchecked lines found below are added to them.
		BigDecimal journalbalamt = balanceService.getJournalBalanceByAccount(accountId, currencyId, endDate);// 日记账余额
		BigDecimal statmntbalamt = balanceService.getStatmBalance(orgId, accountId, currencyId, endDate);// 对账单余额
		QFilter procFilters = new QFilter("accountbank", "=", accountId);
		procFilters = procFilters.and(new QFilter("currency", "=", currencyId));
		procFilters = procFilters.and(new QFilter("ischeck", "=", "0"));

		// These ids come back as strings and are later parsed to longs; they are added to the
		// adjustment by id alone, without the unchecked and date filters.
		List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(orgId,accountId,currencyId,endDate, "cas_bankstatement");

		List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(orgId,accountId,currencyId,endDate,"cas_bankjournal");

		// Statement lines are limited by business date, while the journal filter below uses book
		// date instead.
		QFilter filterstate = procFilters.copy().and(new QFilter("bizdate", "<=", endDate));

		QFilter noReachFilterOther = null; 
		QFilter journalNoReachFilterOther = null;

		if (stateIds.size() > 0) {
			List<Long> stateIdList = stateIds.stream().map(v -> Long.valueOf(v)).collect(Collectors.toList());
			noReachFilterOther = new QFilter("id", "in", stateIdList);
		}

		QFilter filterjournal = procFilters.copy().and(new QFilter("bookdate", "<=", endDate));
		if (journalIds.size() > 0) {
			List<Long> journalIdList = journalIds.stream().map(v -> Long.valueOf(v)).collect(Collectors.toList());
			journalNoReachFilterOther = new QFilter("id", "in", journalIdList);
		}

		// 调节日记账期末余额：日记账余额 + 对账单未达账项
		BigDecimal adjustjournalamt = adJustAmount(journalbalamt, "cas_bankstatement",
				new QFilter[] { filterstate, new QFilter("isbank", "=", "1") });
		if (noReachFilterOther != null) {
			adjustjournalamt = adJustAmount(adjustjournalamt, "cas_bankstatement",
					new QFilter[] { noReachFilterOther, new QFilter("isbank", "=", "1") });
		}

		// 调节对账单期末余额：对账单余额 + 日记账未达账项
		BigDecimal adjuststatementamt = adJustAmount(statmntbalamt, "cas_bankjournal",
				new QFilter[] { filterjournal });
		if (journalNoReachFilterOther != null) {
			adjuststatementamt = adJustAmount(adjuststatementamt, "cas_bankjournal",
					new QFilter[] { journalNoReachFilterOther });
		}

		// The result compares values only, ignoring scale, so 100.0 and 100.00 count as balanced.
		return adjustjournalamt.compareTo(adjuststatementamt) == 0;
	}

	/**
	 * 余额调节表金额调节
	 * 
	 * @param startbalamt
	 *            起始余额
	 * @param sourceType
	 *            银行对账单/银行日记账
	 * @param procFilters
	 *            对账状态、限制条件
	 */
	private static BigDecimal adJustAmount(BigDecimal startbalamt, String sourceType, QFilter[] procFilters) {
		BigDecimal adjustamt = BigDecimal.ZERO;
		BigDecimal creditSum = BigDecimal.ZERO;
		BigDecimal debitSum = BigDecimal.ZERO;

		// Sums credit and debit amounts over the sourceType rows matching the filters; when no
		// rows match, both sums stay zero and the start balance is returned unchanged.
		DynamicObjectCollection colls = QueryServiceHelper.query(sourceType, "id, accountbank, currency, creditamount, debitamount", procFilters, "accountbank");
		for (DynamicObject obj : colls) {
			creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
			debitSum = debitSum.add(obj.getBigDecimal("debitamount"));

		}
		// 对账单未达账项：调整后金额 = 起始余额 + 贷方 - 借方
		// 日记账未达账项：调整后金额 = 起始余额 + 借方 - 贷方
		if (sourceType.equals("cas_bankstatement")) {
			// Example: a statement source with start 1000, credits 200 and debits 50 gives 1150,
			// while the same figures on a journal source give 850; any source other than
			// cas_bankstatement takes the journal formula.
			adjustamt = startbalamt.add(creditSum).subtract(debitSum);
		} else {
			adjustamt = startbalamt.add(debitSum).subtract(creditSum);
		}
		return adjustamt;

	}
}
