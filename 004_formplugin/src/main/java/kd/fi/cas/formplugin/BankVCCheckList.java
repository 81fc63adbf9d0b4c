/*
 * Drives a per-user bank reconciliation workbench list of `cas_bankvccheck` rows, one row per
 * organization, bank account and currency. On the first page of a load, the nested provider's
 * `before` and `doProcess` rebuild this user's rows for the filtered organizations. It inserts new
 * combinations, updates existing ones and deletes ones that no longer apply, and it stamps the
 * page id and filter end date into the page cache. `getData` then fills each displayed row with
 * cached journal and statement balances, an unchecked-items flag and any balance adjustment bill
 * number, and writes these back on a background thread. Toolbar and hyperlink handlers read the
 * same page cache keys (`endDate`, `pageId`, `isfirst` and the four balance keys) to open the
 * manual check and balance adjustment forms, undo checks, compute balances and export checked
 * results or unchecked records to Excel. Clearing `isfirst` through `billRefresh`, a new search or
 * `tblrefresh` is what lets the next load rebuild the rows.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BankVCCheckList extends CasCommonFilterListPlugin {
	
	private static final Log logger = LogFactory.getLog(BankVCCheckList.class);
	/**
	 * Eight header fields of a checked-result bill. `exportExcelFile` writes them in this order
	 * into every exported row. `exportFieldSheet2` must start with the same eight names, because
	 * entry fields are read from index 8 onward.
	 */
	protected static final String[] exportFieldSheet1 = new String[]{"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency","checktype","checkdate"};
	/**
	 * Thirty export columns: indexes 0 to 7 come from the checked-result header and indexes 8 to
	 * 29 from each of its entries. `getExportHeadTitle` returns titles in the same index order, so
	 * adding or moving a field here means changing the title array to match.
	 */
	protected static final String[] exportFieldSheet2 = new String[]{"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency","checktype","checkdate","bizobject", "bizdate","debitamount","creditamount","oppunit","description","bankcheckflag","matchcode","settlementnumber","vouchernumber","pddate","avddate","sysdate","settlementtype.name","oppacctnumber","balanceamt","sourcebillnumber","tradenumber","bankvouvherno","ischeck","source","cashier.name"};
	private static final String EXPORT_UNCHECK = "exportuncheck";
	/**
	 *  余额计算服务类
	 */
	private BalanceCountService balanceCountService = new BalanceCountService();
	
	/**
	 * Page cache keys for the balance feature. `CACHE_KEY_ACCOUNTS` holds a JSON set of account
	 * ids. `CACHE_KEY_ACCT_CRY` holds "accountId-currencyId" keys. The two history keys hold maps
	 * from that key to a balance in plain string form. `getBalance` fills them, `getData` reads
	 * them, and `filterContainerSearchClick` resets all four.
	 */
	private static final String CACHE_KEY_ACCOUNTS = "account_set";
	private static final String CACHE_KEY_ACCT_CRY = "account_currency_set";
	private static final String CACHE_KEY_HISTORY_JOURNAL = "history_journal";
	private static final String CACHE_KEY_HISTORY_STATEMENT = "history_statement";
	/**
	 *  初始化
	 */
	@Override
    public void initialize() {
        super.initialize();
        // 设置默认排序
        BillList billList = this.getControl("billlistap");
        // Orders rows by organization, then account, then currency, so all currencies of one
        // account sit next to each other.
        billList.setOrderBy("org,accountbank,currency");
    }
	/**
	 *  私有权限过滤
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Hides virtual accounts and limits the list to rows created by the current user.
		// `doProcess` sets `creator` to the current user on every row it inserts, so each user
		// sees only their own workbench rows.
		e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
		e.getQFilters().add(new QFilter("creator", QCP.equals, CasHelper.getCurrentUser()));
	}
	

    @Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		// List exports are narrowed to rows carrying this page's id. `doProcess` stamps that id
		// into `pageid` on every row it saves or updates, and `before` stores it in the page cache
		// the first time it runs.
		if(key!=null && key.startsWith("exportlist")){
			BillList billList = (BillList) this.getView().getControl("billlistap");
			billList.getFilterParameter().getQFilters().add(new QFilter("pageid" , QCP.equals, this.getPageCache().get("pageId")));
		}else if("balanceadjust".equals(key)){
			// The balance adjust operation gets the filter end date, which `doProcess` cached in
			// text form, through the operation option variable `endDate`.
			String endDateStr = this.getPageCache().get("endDate");
			if(CasHelper.isEmpty(endDateStr)){
				this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_12", "fi-cas-formplugin", new Object[0]),2000);
				args.setCancel(true);
			}
			
			op.getOption().setVariableValue("endDate", endDateStr);
		}else if("viewadjust".equals(key)){
			// View adjust needs exactly one selected row. `afterDoOperation` loads the selection
			// again and repeats this check before opening the form.
			DynamicObject[] selectedData = this.getSelectedData();
			if(selectedData==null || selectedData.length!= 1){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！","BankVCCheckList_5", "fi-cas-formplugin", new Object[0]),2000);
				args.setCancel(true);
			}
		}
	}
    
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// `getSelectedData` returns null, not an empty array, when no row is selected. Each branch
		// below relies on that.
		DynamicObject[] selectedData = this.getSelectedData();
		DynamicObject bankVc = null;
		DynamicObject org = null;
		DynamicObject accountBank = null;
		boolean hasPermission = false;
		FormShowParameter formParameter = new FormShowParameter();
		String appId = this.getView().getFormShowParameter().getAppId();
		switch(key) {
        case "checkset":
        	List<Object> orgIdList = new ArrayList<>();
        	// With nothing selected, the organizations come from the list cached by
        	// `cacheFirstSelectedOrg` from the organization filter. Otherwise they come from each
        	// selected row, which can repeat an organization.
        	if(selectedData == null || selectedData.length == 0) {
        		orgIdList = this.getCachedOrgList();
        	} else {
        		for(DynamicObject data : selectedData) {
        			orgIdList.add(data.getDynamicObject("org").getPkValue());
        		}
        	}
        	// Stops when there is no organization or when the first one is empty, for example when
        	// the filter had no usable default and no combo item.
        	if(orgIdList == null || orgIdList.size() == 0 || CasHelper.isEmpty(orgIdList.get(0))) {
        		this.getView().showTipNotification(ResManager.loadKDString("请选择需要配置的组织！","BankVCCheckList_5", "fi-cas-formplugin", new Object[0]),3000);
                return;
        	}
        	List<Object> hasPermOrg = new ArrayList<>();
			boolean hasPerm = false;
			// Keeps only the organizations where the current user holds this permission item.
			// Organizations without it are dropped silently, and an error appears only when none
			// remain.
			for (Object orgId : orgIdList) {
				hasPerm = PermissionHelper.checkCurrentUserPermission(appId,Long.parseLong(orgId.toString()), "cas_bankvccheck", "0C4GTWNOP=IC");
				if(hasPerm){ 
					hasPermOrg.add(orgId);
				}
			}
			if(hasPermOrg.size()==0){
				this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[对账规则设置]的功能权限，可能是没有赋予当前[组织对账规则设置]权限，请联系管理员。", "BankVCCheckList_10", "fi-cas-formplugin", new Object[0]));
				return;
			}
        	BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cas_reconciliationrule");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "checkset"));
            // Duplicates are removed before passing the list to the rule form. For example, three
            // selected rows from organizations 100, 100 and 200 give [100, 200]. `closedCallBack`
            // reacts only to `checkresultclose`, so closing this form does not refresh the list.
            parameter.setCustomParam("orgList", hasPermOrg.stream().distinct().collect(Collectors.toList()));
            this.getView().showForm(parameter);
        	break;
		case "checkbyhand":
			// Manual checking works on exactly one row and needs the end date that `doProcess`
			// cached. If that cache is empty, the rows were not built in this page session.
			if(selectedData==null || selectedData.length!= 1){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！","BankVCCheckList_5", "fi-cas-formplugin", new Object[0]),2000);
				return;
			}
			String endDateStr = this.getPageCache().get("endDate");
			if(CasHelper.isEmpty(endDateStr)){
				this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_12", "fi-cas-formplugin", new Object[0]),2000);
				return;
			}
			
			Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			endDate = DateUtils.getBeforeDate(endDate, new Date());
			bankVc = selectedData[0];
			org = bankVc.getDynamicObject("org");
			accountBank = bankVc.getDynamicObject("accountbank");
			// When the row's organization is not the account's authority organization, checking is
			// allowed only if the system parameter `cs099` is true for that organization. The same
			// rule appears in `checkPermission` and in the `verifystatus` hyperlink.
			boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
			if (!authorityAccount) {
				boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
				if (!isCanCheck) {
					this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
					return;
				}
			}
			// The function permission is checked against the row's own organization, not the login
			// organization.
			hasPermission = PermissionHelper.checkCurrentUserPermission(appId,bankVc.getLong("org.id"), "cas_bankvccheck", "4730fc9f000008ae");
			if(!hasPermission){
				this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
				return;
			}
			
			// Opens the check result form in a new main tab, scoped by organization, account,
			// currency and the row's date range. Its close callback `checkresultclose` leads to
			// `billRefresh`, which clears `isfirst` so the next load rebuilds the rows.
			formParameter.setFormId("cas_checkresult");
			formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formParameter.getOpenStyle().setTargetKey("tabap");
			formParameter.setCustomParam("orgid", org.getLong("id"));
			formParameter.setCustomParam("accountbankid", accountBank.getLong("id"));
			formParameter.setCustomParam("currencyid", bankVc.getLong("currency.id"));
			formParameter.setCustomParam("bizdateend", bankVc.getDate("bizdateend"));
			formParameter.setCustomParam("bizdate", bankVc.getDate("bizdate"));
			formParameter.setCustomParam("verifystatus", bankVc.getBoolean("verifystatus"));
			formParameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
			this.getView().showForm(formParameter);
			return;
		case "bankuncheck":
			// Unlike manual checking, this permission check uses the login organization from the
			// request context, because this action is not tied to a selected row.
			hasPermission = PermissionHelper.checkCurrentUserPermission(appId,RequestContext.get().getOrgId(), "cas_bankvccheck", "4730fc9f000008ae");
			if(!hasPermission){
				this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// The undo operation runs on one newly created, unsaved `cas_bankvccheck` object, so
			// it carries no data from any list row. The list refreshes only when the result
			// reports success.
			DynamicObject bankVcObj = BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck");
			OperationResult result = OperateServiceHelper.execOperate("bankuncheck", "cas_bankvccheck",new DynamicObject[] { bankVcObj }, OperateOption.create());
           
			if (result.isSuccess()) {
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("按规则撤销对账成功。", "BankVCCheckList_7", "fi-cas-formplugin", new Object[0]), 3000);
			}
			break;
		case "exportexcel":
			// With no selection, every row is selected just long enough to load the data packages.
			// The selection is then cleared and the list refreshed so the user's view does not
			// change.
			if (selectedData == null) {
				BillList billList = (BillList) this.getView().getControl("billlistap");
				billList.selectAllRows();
				selectedData = this.getSelectedData();
				billList.clearSelection();
				billList.refresh();
				if (selectedData == null || selectedData.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出",
							"ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
					break;
				}
			}

			// This path also runs when rows are selected; `selectedData` is then the loaded
			// selection.
			this.exportExcelFile(selectedData);
			break;
		case "exportuncheck":
			// 导出未对账记录
			this.exportUnCheck(selectedData);
			break;
		case "getbalance":
			this.getBalance(selectedData);
		    break;
		case "tblrefresh":
			// Clearing `isfirst` makes the provider's `before` and `doProcess` run again on the
			// next load, rebuilding the workbench rows.
			this.getPageCache().put("isfirst", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Balances collected over earlier clicks in the same search are loaded from the page cache and
	 * extended, so rows fetched before keep their values. The end date is parsed with a date-only
	 * pattern and passed through `DateUtils.getBeforeDate` with the current time before use.
	 */
	private void getBalance(final DynamicObject[] selectedData) {
		final String endDateStr = this.getPageCache().get("endDate");
		String acctStr = this.getPageCache().get(CACHE_KEY_ACCOUNTS);
		Set<Long> acctSet = EmptyUtil.isEmpty(acctStr) ? new HashSet<>() : (Set<Long>)SerializeUtils.fromJsonString(acctStr, Set.class);
		
		String acctCryStr = this.getPageCache().get(CACHE_KEY_ACCT_CRY);
		Set<String> accCrySet = EmptyUtil.isEmpty(acctCryStr) ? new HashSet<>() : (Set<String>)SerializeUtils.fromJsonString(acctCryStr, Set.class);
		
		String hisJalStr = this.getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
		Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJalStr) ? new HashMap<>() : (Map<String, String>)SerializeUtils.fromJsonString(hisJalStr, Map.class);
		
		String hisSatStr = this.getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
		Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ? new HashMap<>() : (Map<String, String>)SerializeUtils.fromJsonString(hisSatStr, Map.class);
		
		if(CasHelper.isEmpty(endDateStr)){
			this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_12", "fi-cas-formplugin", new Object[0]),2000);
			return;
		}
		Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd");
		endDate = DateUtils.getBeforeDate(endDate, new Date());
		// An empty selection does nothing and shows no message.
		if(EmptyUtil.isNoEmpty(selectedData)){
			for (DynamicObject row : selectedData) {
				DynamicObject accountBank = row.getDynamicObject("accountbank");
				DynamicObject currency = row.getDynamicObject("currency");
				// Rows without a loaded account or currency get no balance key and keep showing an
				// empty balance.
				if (accountBank == null || currency == null) {
					continue;
				}
				acctSet.add(accountBank.getLong("id"));
				String key = accountBank.getString("id") + '-' + currency.getString("id");
				accCrySet.add(key);
				// The key is recorded with no value before any balance is fetched. `getData` shows
				// a key that is present without a value as the small nonzero amount, the same as a
				// zero balance, while a key never requested stays empty.
				hisJarMap.put(key, null);
				hisSatMap.put(key, null);
			}
			// These two sets must be written before `getAccountBalance` runs, because that method
			// reads `CACHE_KEY_ACCT_CRY` from the page cache and fetches only keys listed there.
			this.getPageCache().put(CACHE_KEY_ACCOUNTS, SerializeUtils.toJsonString(acctSet));
			this.getPageCache().put(CACHE_KEY_ACCT_CRY, SerializeUtils.toJsonString(accCrySet));
			// 日记账余额
			Map<String, BigDecimal> accBalanceMap = this.getAccountBalance(selectedData, endDate);
			if (null != accBalanceMap) {
				for (Map.Entry<String, BigDecimal> accBalance : accBalanceMap.entrySet()) {
					hisJarMap.put(accBalance.getKey(), accBalance.getValue().toPlainString());
				}
			}
			
			// 银行对账单余额
			Map<String, BigDecimal> statmBalanceMap = balanceCountService.getStatmBalanceBatch(acctSet, endDate);
			if (null != statmBalanceMap) {
				for(Map.Entry<String, BigDecimal> statmBalance : statmBalanceMap.entrySet()) { 
					hisSatMap.put(statmBalance.getKey(), statmBalance.getValue().toPlainString());
				}
			}		
			
			this.getPageCache().put(CACHE_KEY_HISTORY_JOURNAL, SerializeUtils.toJsonString(hisJarMap));
			this.getPageCache().put(CACHE_KEY_HISTORY_STATEMENT, SerializeUtils.toJsonString(hisSatMap));
			
			// Refreshes with `isfirst` cleared, so the rows are rebuilt and `getData` then reads
			// the balance maps saved just above.
			billRefresh();
		}
		
	}
	
	private void exportUnCheck(DynamicObject[] selectedData) {
        // Falls back to every list row when nothing is selected. It throws instead when rows are
        // selected but none of them could be loaded.
        selectedData = getAllIfNotHaveSelectedData(selectedData);
        if (selectedData == null || selectedData.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        doexportUnCheck(selectedData);
    }

	/**
	 * Builds one sheet of unchecked bank statements and journals for the rows, up to about 50,000
	 * lines.
	 */
	private void doexportUnCheck(DynamicObject[] selectedData) {
		String tips;
		String endDateStr = this.getPageCache().get("endDate");
		if(EmptyUtil.isEmpty(endDateStr)){
			this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]),2000);
			return;
		}
		String appId = this.getView().getFormShowParameter().getAppId();
		List<Map<String, Object>> exportEntitySheet = null;
		UnCheckExportHelper instance = UnCheckExportHelper.getInstance();
		int maxSize = 50000;
		// If any row fails `checkPermission`, the whole export stops with no file, even when
		// earlier rows passed.
		for (DynamicObject dynamicObject : selectedData) {
			if(Objects.isNull(dynamicObject)){ continue; }
			if (checkPermission(appId, dynamicObject)) return;
			DynamicObject[] bankCheck = queryBankCheck(dynamicObject);
			DynamicObject[] bankDaily = queryBankDaily(dynamicObject);
			// Capacity is estimated once, from the first row's counts times the number of rows,
			// and capped. For example, 30 statements plus 20 journals across 10 rows gives 500,
			// and any estimate of 50,000 or more becomes 60,000.
			if (Objects.isNull(exportEntitySheet)){
				int size = (bankCheck.length+bankDaily.length)*selectedData.length;
				if(size>=maxSize){
					size= (maxSize+10000);
				}
				exportEntitySheet = new ArrayList<>(size);
			}
			instance.doExprotUnCheckBatch(exportEntitySheet,UnCheckExportHelper.BANK_CHECK, bankCheck);
			instance.doExprotUnCheckBatch(exportEntitySheet,UnCheckExportHelper.BANK_DAILY, bankDaily);
			int totalSize = exportEntitySheet.size();
			// Checked after each row, so the sheet can go beyond `maxSize` by one row's worth of
			// records. Rows already gathered are still written to the file after the tip appears.
			if(totalSize>maxSize){
				tips = ResManager.loadKDString("导出数据量：%s大于5000，后续数据不再导出", "BankVCCheckList_21", "fi-cas-formplugin", new Object[]{totalSize});
				this.getView().showTipNotification(tips);
				break;
			}
		}
		// A window size of -1 turns off the automatic flushing in the POI streaming workbook, so
		// every row stays in memory until the file is written.
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22", "fi-cas-formplugin", new Object[0]);
		CreateExcelUtil.createExcelFile(wb, excelName, UnCheckExportHelper.getExportUnCheckHeadTitle(), exportEntitySheet);
		String fileUrl = null;
		// A failure writing or downloading the file is logged and shown as an error notification,
		// and the exception is not passed on.
		try {
			excelName = CreateExcelUtil.getTempFilename1(excelName);
			fileUrl = CreateExcelUtil.writeFile(wb, excelName);
			this.getView().download(fileUrl);
		} catch (KDException e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * Loads unchecked journals (`ischeck` "0") for the row's account and currency, booked on or
	 * before the row's `bizdateend` when that date is set.
	 */
	private DynamicObject[] queryBankDaily(DynamicObject dynamicObject) {
		DynamicObject mainOrg = dynamicObject.getDynamicObject("org");
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		QFilter filter = new QFilter("accountbank" , QCP.equals, accountBank.getLong("id"));
		// The organization condition is added only when the row's organization differs from the
		// account's creating organization. Rows of the creating organization therefore see
		// journals of every organization on the account.
		if(Objects.nonNull(mainOrg) && mainOrg.getLong("id")!=accountBank.getDynamicObject("createorg").getLong("id")){
			filter = filter.and(new QFilter("org" , QCP.in, mainOrg.getPkValue()));
		}
		filter = filter.and("currency",QCP.equals, dynamicObject.getLong("currency.id"));
		filter = filter.and("ischeck",QCP.equals, "0");
		Date bizdateEnd = dynamicObject.getDate("bizdateend");
		if(Objects.nonNull(bizdateEnd)){
			filter = filter.and("bookdate" , QCP.less_equals, bizdateEnd);
		}
		// Only ids are read first, then the full objects are loaded by primary key with the entity
		// type, so the result carries every field of `cas_bankjournal`.
		DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankjournal", "id", filter.toArray());
		return BusinessDataServiceHelper.load(Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray(),EntityMetadataCache.getDataEntityType("cas_bankjournal"));
	}
	
	/**
	 * Loads unchecked statements flagged `isbank` "1" for the row's account and currency. The
	 * business date upper bound applies only when both `bizdate` and `bizdateend` are set, and no
	 * organization condition is used.
	 */
	private DynamicObject[] queryBankCheck(DynamicObject dynamicObject) {
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		QFilter filter = new QFilter("accountbank" , QCP.equals, accountBank.getLong("id"));
		filter = filter.and("currency",QCP.equals, dynamicObject.getLong("currency.id"));
		filter = filter.and("ischeck",QCP.equals, "0");
		Date bizdate = dynamicObject.getDate("bizdate");
		Date bizdateEnd = dynamicObject.getDate("bizdateend");
		if(Objects.nonNull(bizdate) && Objects.nonNull(bizdateEnd)){
			filter = filter.and("bizdate" , QCP.less_equals, bizdateEnd);
		}
		filter = filter.and(new QFilter("isbank","=", "1"));
		DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankstatement", "id", filter.toArray());
		return BusinessDataServiceHelper.load(Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray(),EntityMetadataCache.getDataEntityType("cas_bankstatement"));
	}

	/**
	 * Returns true when the row must be refused, after showing the reason. The two checks match
	 * the manual check branch of `itemClick`: the `cs099` parameter for non-authority
	 * organizations, then the function permission on the row's organization.
	 */
	private boolean checkPermission(String appId, DynamicObject dynamicObject) {
		DynamicObject org = dynamicObject.getDynamicObject("org");
		DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
		boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
		if(!authorityAccount) {
			boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
			if(!isCanCheck) {
				this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
				return true;
			}
		}
		boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId,dynamicObject.getLong("org.id"), "cas_bankvccheck", "4730fc9f000008ae");
		if(!hasPermission){
			this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private DynamicObject[] getAllIfNotHaveSelectedData(DynamicObject[] selectedData) {
		// An empty result with rows still selected means the selected ids no longer load, for
		// example rows deleted since the last refresh. That case throws instead of quietly
		// exporting everything.
		if (EmptyUtil.isEmpty(selectedData)) {
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (!CollectionUtils.isEmpty(selectedRows)) {
				// 选中的数据未找到记录，请刷新后再试
				throw new KDBizException(ResManager.loadKDString("选中的数据未找到记录，请刷新后再试", "BankVCCheckList_23", "fi-cas-formplugin", new Object[0]));
			} else {
				// Selects all rows, reads them and restores an empty selection with a refresh, the
				// same pattern as the Excel export branch of `itemClick`.
				billList.selectAllRows();
				selectedData = this.getSelectedData();
				billList.clearSelection();
				billList.refresh();
				return selectedData;
			}
		}
		return selectedData;
	}

	protected static String[] getExportHeadTitle(){
    	// Thirty localized titles, where index i is the heading for `exportFieldSheet2[i]`.
    	String[] exportHeadTitle = new String[30];
    	exportHeadTitle[0] = ResManager.loadKDString("组织编码","CheckResultPlugin_ExportExcelH_0",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[1] = ResManager.loadKDString("组织名称","CheckResultPlugin_ExportExcelH_1",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[2] = ResManager.loadKDString("银行类别","CheckResultPlugin_ExportExcelH_2",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[3] = ResManager.loadKDString("银行名称","CheckResultPlugin_ExportExcelH_3",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[4] = ResManager.loadKDString("银行账号","CheckResultPlugin_ExportExcelH_4",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[5] = ResManager.loadKDString("币别","CheckResultPlugin_ExportExcelH_5",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[6] = ResManager.loadKDString("对账方式","CheckResultPlugin_ExportExcelH_6",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[7] = ResManager.loadKDString("对账日期","CheckResultPlugin_ExportExcelH_7",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[8] = ResManager.loadKDString("业务对象","CheckResultPlugin_ExportExcelH_8",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[9] = ResManager.loadKDString("日期","CheckResultPlugin_ExportExcelH_9",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[10] = ResManager.loadKDString("借方金额","CheckResultPlugin_ExportExcelH_10",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[11] = ResManager.loadKDString("贷方金额","CheckResultPlugin_ExportExcelH_11",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[12] = ResManager.loadKDString("对方户名","CheckResultPlugin_ExportExcelH_12",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[13] = ResManager.loadKDString("摘要","CheckResultPlugin_ExportExcelH_13",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[14] = ResManager.loadKDString("对账标识码","CheckResultPlugin_ExportExcelH_14",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[15] = ResManager.loadKDString("匹配码","CheckResultPlugin_ExportExcelH_15",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[16] = ResManager.loadKDString("结算号","CheckResultPlugin_ExportExcelH_16",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[17] = ResManager.loadKDString("凭证号","CheckResultPlugin_ExportExcelH_17",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[18] = ResManager.loadKDString("付款日期","CheckResultPlugin_ExportExcelH_18",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[19] = ResManager.loadKDString("期望付款日期","CheckResultPlugin_ExportExcelH_19",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[20] = ResManager.loadKDString("系统日期","CheckResultPlugin_ExportExcelH_20",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[21] = ResManager.loadKDString("结算方式","CheckResultPlugin_ExportExcelH_21",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[22] = ResManager.loadKDString("对方账号","CheckResultPlugin_ExportExcelH_22",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[23] = ResManager.loadKDString("余额","CheckResultPlugin_ExportExcelH_23",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[24] = ResManager.loadKDString("单据号","CheckResultPlugin_ExportExcelH_24",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[25] = ResManager.loadKDString("业务参考号","CheckResultPlugin_ExportExcelH_25",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[26] = ResManager.loadKDString("银行流水号","CheckResultPlugin_ExportExcelH_26",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[27] = ResManager.loadKDString("是否勾对","CheckResultPlugin_ExportExcelH_27",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[28] = ResManager.loadKDString("来源","CheckResultPlugin_ExportExcelH_28",  "fi-cas-formplugin", new Object[0]);
	 	exportHeadTitle[29] = ResManager.loadKDString("出纳","CheckResultPlugin_ExportExcelH_29",  "fi-cas-formplugin", new Object[0]);
    	return exportHeadTitle;
    }
	
	public void exportExcelFile(DynamicObject[] selectedData) {
		// Exports the checked results that match each workbench row, one sheet line per result
		// entry, headed by the 30 titles.
		String[] exportTitleSheet2 = getExportHeadTitle();
		
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        // Initial capacity is only the number of rows; the list grows as entries are added.
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);
        for (DynamicObject dyObj : selectedData) {
        	// Each workbench row can match several checked-result bills. Every bill is loaded in
        	// full on its own to read its entries.
        	Set<Long> idSet = this.getCheckedFilter(dyObj);
        	for(Long id : idSet) {
        		DynamicObject checkedResult = BusinessDataServiceHelper.loadSingle(id, "cas_checkedresult");
            	DynamicObjectCollection dynamicObjectCollection = checkedResult.getDynamicObjectCollection("entry");
            	Map<String, Object> details = new LinkedHashMap<>(exportFieldSheet1.length); 
            	for (String field : exportFieldSheet1) {
    				switch(field) {
    					case "accountbank":
    						// The account column shows the bank category name of the account,
    						// loaded from `bd_accountbanks`. When there is no account or no
    						// category, the key is absent and later columns move up in the header
    						// copy.
    						if(checkedResult.getDynamicObject("accountbank")!= null) {
    							DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(checkedResult.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
    							if(accountBank.get("bank.bank_cate") != null) {
    								details.put(field, ((OrmLocaleValue)accountBank.get("bank.bank_cate.name")).getLocaleValue());
    							}
    						}
    						break;
    					case "currency":
    						if(checkedResult.getDynamicObject("currency") != null) {
    							details.put(field, checkedResult.getString("currency.name"));
    						}
    						break;
    					case "checktype":
    						String tempStr = checkedResult.getString("checktype");
    						// Stored codes are turned into localized labels. Any other value is
    						// exported as stored.
    						if(StringUtils.equals(tempStr, "byauto")) {
    							tempStr = ResManager.loadKDString("自动对账","CheckResultPlugin_19",  "fi-cas-formplugin", new Object[0]);
    						} else if (StringUtils.equals(tempStr, "byhand")) {
    							tempStr = ResManager.loadKDString("手工对账","CheckResultPlugin_20",  "fi-cas-formplugin", new Object[0]);
    						}
    						details.put(field, tempStr);
    						break;
    					default:
    						details.put(field, checkedResult.get(field));
    				}	
    			}
            	Object res = null;
            	for(DynamicObject resultEntry : dynamicObjectCollection) {
            		Map<String, Object> entryDetails = new LinkedHashMap<>(exportFieldSheet2.length);
                	int count = 0;
                	for (Map.Entry<String, Object> entry : details.entrySet()) {
                    	// `count` runs 0 to 7 for the first eight header values and breaks when it
                    	// reaches 8. Only header columns are copied, and `details` cannot hold
                    	// more than eight keys anyway.
                    	if(count++ > 7) {//仅放入对账结果单的值
                    		break;
                    	}
                    	entryDetails.put(entry.getKey(),entry.getValue());
                    }
                	String tempStr = "";
                	// Starts at index 8 so the eight header columns are not read from the entry.
                	for (int i = 8; i < exportFieldSheet2.length; ++i) {
            			String field = exportFieldSheet2[i];
            			try {
            				res = resultEntry.get(field);
            			} catch (ORMDesignException e) {
            				res = null;
            				logger.error(e);
            			}
            			switch(field) {
            				case "bizobject":
            					if(res == null) {
            						entryDetails.put(field, null);
            						break;
            					}
            					tempStr = res.toString();
            					if(StringUtils.equals(tempStr, "cas_bankstatement")) {
	    							tempStr = ResManager.loadKDString("银行对账单","CheckResultPlugin_21",  "fi-cas-formplugin", new Object[0]);
	    						} else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
	    							tempStr = ResManager.loadKDString("银行日记账","CheckResultPlugin_22",  "fi-cas-formplugin", new Object[0]);
	    						}
            					entryDetails.put(field, tempStr);
            					break;
            				case "source":
            					if(res == null) {
            						entryDetails.put(field, null);
            						break;
            					}
            					tempStr = res.toString();
            					// Maps the stored source value to its enum display name. A value
            					// matching none of the eight enum entries leaves the column out of
            					// this row's map.
            					if(StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName());
            						break;
            					} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName());
            						break;
            					} else if(StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.INTRODUCE_BYHAND.getName());
            						break;
            					} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.ADD_BYHAND.getName());
            						break;
            					} else if(StringUtils.equals(tempStr, CheckedResultSourceEnum.ENTER_BYHAND.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.ENTER_BYHAND.getName());
            						break;
            					} else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BILL_PRODUCE.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.BILL_PRODUCE.getName());
            						break;
            					} else if(StringUtils.equals(tempStr, CheckedResultSourceEnum.STANDARD_IMPORT.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.STANDARD_IMPORT.getName());
            						break;
            					} else if(StringUtils.equals(tempStr, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())) {
            						entryDetails.put(field, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getName());
            						break;
            					}
            					break;
            				case "matchcode":
            					// The match code column always holds the checked-result bill id,
            					// so all entries of one bill share the same code.
            					entryDetails.put(field, checkedResult.getLong("id") + "");
            					break;
            				default:
            					entryDetails.put(field, res);
            			}
            			
                	}
                	exportEntitySheet2.add(entryDetails);
            	}
        	}
        }
        
		String fileUrl = null;
		
		// The workbook is filled before the try block, so only writing and downloading are covered
		// by the error notification.
		CreateExcelUtil.createExcelFile(wb, ResManager.loadKDString("已对账结果","CheckResultPlugin_23",  "fi-cas-formplugin", new Object[0]), exportTitleSheet2, exportEntitySheet2);
		try {
			String excelName = ResManager.loadKDString("已对账结果","CheckResultPlugin_23",  "fi-cas-formplugin", new Object[0]);
			excelName = CreateExcelUtil.getTempFilename1(excelName);
			fileUrl = CreateExcelUtil.writeFile(wb, excelName);
			this.getView().download(fileUrl);
		} catch(KDException e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		} catch(Exception e) {
			logger.error(e);
			this.getView().showErrorNotification(e.getMessage());
		}
	}
	
	
	/**
	 * Finds the ids of checked-result bills for the row's account and currency, with at least one
	 * entry dated inside the row's range. The range applies only when both dates are set.
	 */
	private Set<Long> getCheckedFilter(DynamicObject dyObj) {
		DynamicObject org = dyObj.getDynamicObject("org");
		DynamicObject accountBank = dyObj.getDynamicObject("accountbank");
		DynamicObject currency = dyObj.getDynamicObject("currency");
		QFilter filter = new QFilter("accountbank" , QCP.equals, accountBank.getLong("id"));
		if (currency!=null){
			filter = filter.and("currency",QCP.equals, currency.getLong("id"));
		} else {
			// A row without a currency matches only results whose currency id is 0.
			filter = filter.and("currency",QCP.equals, 0);
		}
		if (dyObj.get("bizdate") != null && dyObj.get("bizdateend") != null) {
			filter = filter.and("entry.bizdate",QCP.large_equals, dyObj.get("bizdate"));
			filter = filter.and("entry.bizdate",QCP.less_equals, dyObj.get("bizdateend"));
		}
		// 获取当前账户的使用组织
		List<Long> useCompanies = AccountBankHelper.getUseCompanies((Long) accountBank.getPkValue());
		long orgId = org.getLong("id");
		if(!useCompanies.contains(orgId)){
			 filter = filter.and("entry.org",QCP.equals, orgId);
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id",filter.toArray());
		// A HashSet, so an id appearing on several result rows is exported once.
		Set<Long> idSet = new HashSet<>(coll.size());
		for(int i = 0;i < coll.size();i ++) {
			idSet.add(coll.get(i).getLong("id"));
		}
		return idSet;
	}


	/**
	 *  获取当前列表中选中的数据包
	 */
	private DynamicObject[] getSelectedData(){
		// Rows deleted since selection are missing from the result. Only the listed fields are
		// loaded; the export and form code read from these fields.
		List<Long> idList = getSelectedIdList();
        if(idList == null || idList.size() == 0){
        	return null;
        }
        return BusinessDataServiceHelper.load("cas_bankvccheck", "org,accountbank,currency,verifystatus,bizdate,bizdateend,bankcgsetting",new QFilter[] { new QFilter("id", "in", idList) });
	}
	/**
	 * Supplies the account entity name used by the inherited filter handling.
	 */
	@Override
	protected String getAcctEntity() {
		return "bd_accountbanks";
	}
	
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id from the show parameter is resolved through the app metadata cache, and "cas"
        // is used when it is empty. The resolved id drives the organization permission query in
        // the provider's `getOrgIds`.
        if(EmptyUtil.isNotEmpty(appId)){
        	 appId = AppMetadataCache.getAppInfo(appId).getId();
        }else{
        	appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        args.setListDataProvider(new BankVCCheckListProvider(appId));
    }
	
	public void billRefresh(){
		// Clearing `isfirst` before refresh is what lets `before` and `doProcess` run again. A
		// plain refresh would reuse the existing rows.
		this.getPageCache().put("isfirst", null);
		this.getView().invokeOperation("refresh");
	}
	
	/**
	 *  重写超链接方法，实现点击对账状态跳转到对账列表
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink action is cancelled for every field, so a link on any field other
		// than the two below does nothing.
		args.setCancel(true);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		// 对账状态
		if("verifystatus".equals(fieldName)) {
			BillList billList = ((BillList) args.getHyperLinkClickEvent().getSource());
			Object pkId = billList.getFocusRowPkId();
			DynamicObject obj = null;
			// The row is reloaded by the focused primary key because the grid values may be stale.
			// A missing row triggers a rebuild and a tip instead of opening a form.
			DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,org,accountbank,currency,bizdate,bizdateend,verifystatus", new QFilter[]{new QFilter("id","=",pkId)});
			if(bankChecks != null && bankChecks.length > 0) {
				obj = bankChecks[0];
			}
			if(obj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
				args.setCancel(true);
				billRefresh();
				return;
			}
			DynamicObject org = obj.getDynamicObject("org");
			// Applies the same `cs099` and permission rules as the manual check branch of
			// `itemClick`, then opens the same check result form with the same callback.
			boolean authorityAccount = AccountBankHelper.isAuthorityAccount(obj.getDynamicObject("accountbank"), org);
			if(!authorityAccount) {
				boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
				if(!isCanCheck) {
					this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
					return;
				}
			}
			String appId = this.getView().getFormShowParameter().getAppId();
			boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId,org.getLong("id"), "cas_bankvccheck", "4730fc9f000008ae");
			if(hasPermission) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("cas_checkresult");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.getOpenStyle().setTargetKey("tabap");
				parameter.setCustomParam("orgid", obj.getLong("org.id"));
				parameter.setCustomParam("accountbankid", obj.getLong("accountbank.id"));
				parameter.setCustomParam("currencyid", obj.getLong("currency.id"));
				parameter.setCustomParam("bizdate", obj.getDate("bizdate"));
				parameter.setCustomParam("bizdateend", obj.getDate("bizdateend"));
				parameter.setCustomParam("verifystatus", obj.getBoolean("verifystatus"));
				parameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
				this.getView().showForm(parameter);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
				return;
			}
		} else if ("baladjust".equals(fieldName)) {
			BillList billList = ((BillList) args.getHyperLinkClickEvent().getSource());
			Object pkId = billList.getFocusRowPkId();
			DynamicObject obj = null;
			// The bill number stored in `baladjust` is written by `getData` from the matching
			// balance adjustment bill.
			DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,baladjust,org", new QFilter[]{new QFilter("id","=",pkId)});
			if(bankChecks != null && bankChecks.length > 0) {
				obj = bankChecks[0];
			}
			if(obj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
				args.setCancel(true);
				billRefresh();
				return;
			}
			DynamicObject org = obj.getDynamicObject("org");
			String appId = this.getView().getFormShowParameter().getAppId();
			// This link checks a permission item on `cas_balanceadjust`, not on the workbench
			// entity.
			boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId,org.getLong("id"), "cas_balanceadjust", "47150e89000000ac");
			if(hasPermission) {
				DynamicObject balanceAjust = null;
				// Finds the adjustment bill by bill number. If it has been deleted since the row
				// was filled, the list is rebuilt instead of opening an empty form.
				DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id", new QFilter[]{new QFilter("billno", "=", obj.getString("baladjust"))});
				if(balances!= null && balances.length > 0) {
					balanceAjust = balances[0];
				}
				if(balanceAjust == null) {
					this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
					billRefresh();
					return;
				}
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("cas_balanceadjust");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setPkId(balanceAjust.getPkValue());
				this.getView().showForm(parameter);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("没有该组织余额调节表的操作权限，不能打开链接", "BankVCCheckList_8", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	/**
	 *  点击查询方法
	 */
	@Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    	super.filterContainerSearchClick(args);
    	// A new search clears every cached balance and `isfirst`, so rows are rebuilt for the new
    	// filter and start with empty balances.
    	this.getPageCache().put(CACHE_KEY_ACCOUNTS, null);
    	this.getPageCache().put(CACHE_KEY_ACCT_CRY, null);
    	this.getPageCache().put(CACHE_KEY_HISTORY_JOURNAL, null);
    	this.getPageCache().put(CACHE_KEY_HISTORY_STATEMENT, null);
    	this.getPageCache().put("isfirst", null);
    }
	

	@Override
	protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
		// Runs once per page. Once an organization list is cached, later filter initializations
		// keep it.
		if(null != this.getCachedOrgList()) {
			return;
		}
		String firstOrgId = null;
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			// Only the `org.id` filter column is used. Its non-empty default values win when there
			// are any.
			if("org.id".equals(filterColumn.getFieldName())) {
				List<Object> defaultValues = filterColumn.getDefaultValues();
				if(null != defaultValues && defaultValues.size() > 0) {
					selectedOrgIdList = defaultValues.stream().filter(t -> StringUtils.isNotEmpty(t.toString())).map(item -> {return item.toString();}).collect(Collectors.toList());
				}
				if(selectedOrgIdList == null || selectedOrgIdList.size() ==0) {
					selectedOrgIdList = new ArrayList<>();
					String loginOrg = String.valueOf(RequestContext.get().getOrgId());
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
					List<ComboItem> orgItems = commonFilterColumn.getComboItems();
					// With no usable default, the login organization is used if it is one of the
					// combo items, otherwise the first item. For example, login organization "200"
					// among items ["100", "200"] gives "200", and login "300" gives "100".
					Optional<ComboItem> any = orgItems.stream().filter(item -> item.getValue().equals(loginOrg)).findFirst();
					if (any.isPresent()) {
						firstOrgId = any.get().getValue();
					} else {
						if (orgItems.size() > 0) {
							firstOrgId = orgItems.get(0).getValue();
						}
					}
					if (firstOrgId != null) {
						selectedOrgIdList.add(firstOrgId);
						this.getPageCache().put("org.id", firstOrgId);
					}
				}
				// Cached even when it is empty, as happens when the column has no combo items.
				this.cacheSelectedOrgIdList(selectedOrgIdList);
				break;
			}
		}
	}
	/**
	 *  设置对应组织的账户
	 */
	@Override
	protected void initFilterItems(FilterContainerInitArgs args) {

		// With no organization selected, all organizations from the filter arguments are used, so
		// account and currency choices are never built from an empty list.
		if (selectedOrgIdList.size() < 1) {
			selectedOrgIdList.addAll(this.getAllOrgIdList(args));
		}
		// The account combo items come from the accounts visible to the selected organizations and
		// replace whatever the column held.
		acctsShow = getAcctsShowByOrg(selectedOrgIdList);
		List<ComboItem> acctItems = this.getAcctItems();
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// 同步账户切换账户
			if (this.isBankAccountFilterColumn(fieldName)) {
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(acctItems);
				commonFilterColumn.setDefValue("");
			} else if (fieldName.startsWith("accountcash.")) {
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(acctItems);
				commonFilterColumn.setDefValue("");
			} else if (fieldName.startsWith("currency.")) {
				List<ComboItem> currencyItems = this.getCurrencyItems();
				List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
				listComboItem.clear();
				commonFilterColumn.setComboItems(currencyItems);
				commonFilterColumn.setDefValue("");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		OperationResult result = args.getOperationResult();
		String tips = null;
		switch (operateKey) {
		case "autocheck":
			// Runs when the operation succeeded or had no validation errors. The platform message
			// is suppressed so only the counts below are shown.
			if (result.isSuccess() || result.getValidateResult().errorSize()==0){
				int count = result.getBillCount();
				args.getOperationResult().setShowMessage(false);
				// 获取所有自动对账的数据pkids
				List<Object> successPkIds = result.getSuccessPkIds();
				// 存在对账成功的数据
				successPkIds.removeAll(getSelectedIdList());
				if(count == 0){
					tips = ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]);
					this.getView().showTipNotification(tips,6000);
				} else if(!successPkIds.isEmpty()) {
					tips = String.format(ResManager.loadKDString("自动对账成功，已勾对%s条数据。", "BankVCCheckList_11", "fi-cas-formplugin", new Object[0]),successPkIds.size());
					if(count - successPkIds.size() > 0){
						tips += String.format(ResManager.loadKDString("失败%1$s条数据。失败原因：%2$s", "BankVCCheckList_16", "fi-cas-formplugin", new Object[0]),(count - successPkIds.size()),this.decodeMultiErrorMsg(result));
					}
					this.getView().showSuccessNotification(tips, 6000);
				} else {
					// A non-zero count with nothing left after removal shows only the error text.
					this.getView().showTipNotification(this.decodeMultiErrorMsg(result), 6000);
				}
			}
			break;
		case "viewadjust":
			if (result.isSuccess() || result.getValidateResult().errorSize()==0){
				args.getOperationResult().setShowMessage(false);
				DynamicObject[] selectedData = this.getSelectedData();
				// The selection is loaded again because the operation may have changed it. One row
				// is required, as in `beforeDoOperation`.
				if(selectedData==null || selectedData.length!= 1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！","BankVCCheckList_5", "fi-cas-formplugin", new Object[0]),2000);
					return;
				}
				DynamicObject bankVc = selectedData[0];
				DynamicObject org = bankVc.getDynamicObject("org");
				DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
				// Unlike manual checking, there is no `cs099` fallback here: only the account's
				// authority organization may preview the adjustment.
				boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
				if(!authorityAccount) {
					tips = ResManager.loadKDString(String.format("组织 [%1$s] 不是账户 [%2$s] 的管理权组织，不允许预览账户余额调节表",
							bankVc.getDynamicObject("org").getString("name"),
							bankVc.getDynamicObject("accountbank").getString("bankaccountnumber")), "BankVCCheckList_14", "fi-cas-opplugin", new Object[0]);
					this.getView().showTipNotification(tips, 10000);
					return;
				}
				String endDateStr = this.getPageCache().get("endDate");
				if(CasHelper.isEmpty(endDateStr)){
					this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_12", "fi-cas-formplugin", new Object[0]),2000);
					return;
				}

				// The form opens only when reconciliation is enabled for the organization and the
				// row's end date is not before the first day of the enabled period.
				if (!isCreateAdjustBalance(bankVc)) return;

				Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
				endDate = DateUtils.getBeforeDate(endDate, new Date());
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("cas_balanceadjust");
				parameter.setCustomParam("org", org.getLong("id"));
				parameter.setCustomParam("accountbank", accountBank.getLong("id"));
				parameter.setCustomParam("currency", bankVc.getDynamicObject("currency").getLong("id"));
				// The end date is passed through `DateUtils.getBeforeDate` with the current time
				// once more before being sent as `enddate`.
				parameter.setCustomParam("enddate", DateUtils.getBeforeDate(endDate, new Date()));
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(parameter);
			}
			break;
		case "balanceadjust":
			BillList billList = this.getControl("billlistap");
			// Reloads the list data so `getData` picks up adjustment bills the operation may have
			// created.
			billList.refreshData();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false after showing the reason when the row should not get an adjustment preview,
	 * and true otherwise.
	 */
	private Boolean isCreateAdjustBalance(DynamicObject bankVc){
		DynamicObject org = bankVc.getDynamicObject("org");
		QFilter filterRecEdc = new QFilter("org",QCP.equals,org.getPkValue());
		// 生成余额调节表需要资金组织已启用对账
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filterRecEdc});
		if (EmptyUtil.isEmpty(dynamicObject)) {
			String msg = ResManager.loadKDString(String.format("%1$s(%2$s):所选资金组织未启用对账，无需预览余额调节表!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVCCheckList_24", "fi-cas-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			return false;
		}
		// 结束日期不能小于启用对账期间第一日
		Date dateEnd = bankVc.getDate("bizdateend");
		DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
		Date startPeriodBegin = startPeriod.getDate("begindate");
		// Equal dates pass. Only an end date strictly before the period's begin date is refused.
		if (dateEnd.compareTo(startPeriodBegin) < 0) {
			String msg = ResManager.loadKDString(String.format("%1$s(%2$s):所选资金组织当前结束日期小于启用对账期间第一日，无需预览余额调节表!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVCCheckList_25", "fi-cas-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			return false;
		}
		return true;
	}
	
	/**
	 * 去掉完全相同的异常信息并转换为用于显示的文本
	 */
	public static String decodeMultiErrorMsg(OperationResult operationResult) {
		// A TreeSet ordered by message drops infos with identical text and sorts the rest by
		// message. For example, messages [B, A, B] become [A, B].
		List<IOperateInfo> uniqueErrorInfos = operationResult.getAllErrorOrValidateInfo()
				.stream()
				.collect(Collectors.collectingAndThen(
						Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), 
						ArrayList::new));
		StringBuilder buf = new StringBuilder();
		final int len = uniqueErrorInfos.size();
		// At most the first five unique messages are joined with no separator, so [A, B] yields
		// "AB".
		for(int i = 0; i < 5 && i < len;i++) {
			buf.append(uniqueErrorInfos.get(i).getMessage());
		}
		return buf.toString();
	}
	
	/**
	 * 获取当前列表中选中的记录
	 */
	protected List<Long> getSelectedIdList() {
		// Each selected row's primary key is cast to Long, and an empty list means no selection.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<Long> idList = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow listSelectedRowValue : selectedRows) {
			idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
		}
		return idList;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the check result form's close rebuilds the list. Other callbacks, such as the rule
		// form's `checkset`, are ignored.
		if("checkresultclose".equalsIgnoreCase(e.getActionId())) {
			billRefresh();
		}
	}
	
	/**
	 *  银行对账列表数据提供类
	 */
	class BankVCCheckListProvider extends BeforeQueryListDataProvider {
		/**
		 * Start index of the most recent `getData` call. `before` and `doProcess` skip their work
		 * when it is above zero, so paging past the first page never rebuilds rows.
		 */
		private int tempStart = 0;
		/**
		 * Replaced by the constructor argument, then used by `getOrgIds` for the authorized
		 * organization query.
		 */
		private String appId = "cas";
		
		BankVCCheckListProvider(String appId){
			this.appId = appId;
		}
		
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The balance maps are read again on every page so values saved by `getBalance` appear
			// after its refresh.
			String hisJalStr = BankVCCheckList.this.getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
			Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJalStr) ? new HashMap<>() : (Map<String, String>)SerializeUtils.fromJsonString(hisJalStr, Map.class);
			String hisSatStr = BankVCCheckList.this.getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
			Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ? new HashMap<>() : (Map<String, String>)SerializeUtils.fromJsonString(hisSatStr, Map.class);
			
			tempStart = start;
			List<QFilter> filterList = this.getQFilters();
			List<QFilter> filterListNew = new ArrayList<>();
			if(filterList!= null && !filterList.isEmpty()){
				Iterator<QFilter> it = filterList.iterator();
				while(it.hasNext()){
					QFilter singleFilter = it.next();
					String property = singleFilter.getProperty();
					// Filters on these display properties (account number, bank name, account
					// name, currency name, organization number) are left out of the list passed to
					// the base query. All other filters are kept.
					if(property.startsWith("accountbank.bankaccountnumber") || property.startsWith("accountbank.bank.name")
							|| property.startsWith("accountbank.name") ||
							property.startsWith("currency.name") || property.startsWith("org.number")){
						continue;
					} 
					filterListNew.add(singleFilter);
				}
			}
			
			super.setFilterList(filterListNew);
			DynamicObjectCollection data = super.getData(start, limit);
			if (data == null || data.size() == 0) {
				return data;
			}
			List<Long> ids = new ArrayList<>();
			Map<String, Map<String , Object>> updateMap = new HashMap<>();
			List<QFilter> qFilters = this.getQFilters();
			Date endDate = null;
			// The end date comes from a `bizdate` condition, either at the top level or in a
			// nested filter. When several match, the last one scanned wins.
			for (QFilter qFilter : qFilters) {
				String property = qFilter.getProperty();
				if ("bizdate".equals(property)) {
					endDate = (Date) qFilter.getValue();
				}
				List<QFilterNest> nests = qFilter.getNests(true);
				for (QFilterNest nest : nests) {
					QFilter filter = nest.getFilter();
					if ("bizdate".equals(filter.getProperty())) {
						endDate = (Date) filter.getValue();
						break;
					}
				}
			}
			
			// Without a `bizdate` condition, the current time is the end date for the status and
			// adjustment lookups. Otherwise the value goes through `DateUtils.getLastDay` with 1.
			if(null == endDate) {
				endDate = new Date();
			} else {
				endDate = DateUtils.getLastDay(endDate,1);
			}
			
			HashSet<Long> orgIds = new HashSet<>();
			HashSet<Long> accountIds = new HashSet<>();
			data.stream().forEach(dataRow -> {
				orgIds.add(dataRow.getDynamicObject("org").getLong("id"));
				DynamicObject rowAccountBank = dataRow.getDynamicObject("accountbank");
				// When the account reference is not loaded, the raw `accountbank_id` column is
				// used so the account still takes part in the status queries. A null or zero id is
				// logged.
				if (rowAccountBank != null && EmptyUtil.isNoEmpty(rowAccountBank)){
					accountIds.add(rowAccountBank.getLong("id"));
				} else {
					Long orgId = dataRow.getDynamicObject("org").getLong("id");
					logger.info("BankVCCheckListProvider#getData account bank is null, so get account bank id. org id:{}", orgId);
					Long accountId = dataRow.getLong("accountbank_id");
					accountIds.add(accountId);
					if (accountId == null || accountId.equals(0L)){
						logger.info("BankVCCheckListProvider#getData account bank id is {}, org id :{}", accountId, orgId);
					}
				}
			});
			
			Date bEndDate = DateUtils.getDataFormat(endDate,true);
			Iterator<DynamicObject> iterator = data.iterator();
			Map<String, Object> map = new HashMap<>();
			// A fetched balance of zero, or a key fetched with no value, is shown as this tiny
			// amount, while a never-fetched key stays null. The grid can then tell a zero balance
			// from one not yet requested.
			BigDecimal smallAmt = new BigDecimal("0.0000000001");
			//查询余额调整单
			Map<String, String> balanceAdjustMap = getBalanceAdjust(accountIds, bEndDate, endDate);
			// 查询未勾对的银行对账单和银行日记账
			Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
			Map<String, String> bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);
			
			while (iterator.hasNext()) {
				map = new HashMap<>();
				DynamicObject row = iterator.next();
				ids.add(row.getLong("id"));
				DynamicObject accountBank = row.getDynamicObject("accountbank");
				DynamicObject currency = row.getDynamicObject("currency");
				// Rows without a currency are skipped: their id is still collected for the update,
				// but they get no balances, statuses or entry in the update map.
				if (currency == null) {
					continue;
				}
				String accountbankId = accountBank == null ? row.getString("accountbank_id") : accountBank.getString("id");
				String currencyid = currency.getString("id");
				// The key format "accountId-currencyId", for example "1001-1", must match the keys
				// written by `getBalance` and the three lookup maps.
				String key = accountbankId + '-' + currencyid;
				BigDecimal journalAmt = EmptyUtil.isEmpty(hisJarMap.get(key)) ? null : new BigDecimal(hisJarMap.get(key));
				boolean isJournalZero = (hisJarMap.containsKey(key) && journalAmt == null) || 
								 ((journalAmt != null) && journalAmt.compareTo(BigDecimal.ZERO) == 0);
				if(isJournalZero) {
					journalAmt = smallAmt;
				}
				row.set("journalamt", journalAmt);
				map.put("journalamt", journalAmt);
				BigDecimal statmAmt = EmptyUtil.isEmpty(hisSatMap.get(key)) ? null : new BigDecimal(hisSatMap.get(key));
				boolean isStatmZero = (hisSatMap.containsKey(key) && statmAmt == null) ||
						((statmAmt != null) && statmAmt.compareTo(BigDecimal.ZERO) == 0);
				if(isStatmZero) {
					statmAmt = smallAmt;
				}
				row.set("stmtamt", statmAmt);
				map.put("stmtamt", statmAmt);

				// True when any unchecked statement or journal exists for the account and currency
				// up to the end date.
				boolean verifyStatus = bankStatementStatusMap.get(key) != null ||
						bankJournalStatusMap.get(key) != null;
				row.set("verifystatus", verifyStatus);
				// The adjustment flag is true and the bill number is set only when a balance
				// adjustment bill exists in the lookup window.
				row.set("adjuststatus", null != balanceAdjustMap.get(key));
				row.set("baladjust", balanceAdjustMap.get(key));
				map.put("adjuststatus", row.getBoolean("adjuststatus"));
				map.put("baladjust",row.getString("baladjust"));
				map.put("verifystatus",row.getString("verifystatus"));

				updateMap.put(row.getString("id"),map);
			}
			
			// The computed values are also saved to the database so later loads, exports and
			// hyperlinks see them. The page returns without waiting for that save.
			if(updateMap.size() > 0){
				//异步更新对账工作台记录
				updateBankVc(ids,updateMap);
			}
			return data;
		}

		private void updateBankVc(List<Long> ids, Map<String, Map<String , Object>> updateMap) {
			// Runs once on a pool thread with the request context attached. It loads the rows,
			// copies each row's map onto its loaded object and saves them in one update call. Ids
			// without a map entry are left unchanged.
			ThreadPools.executeOnceIncludeRequestContext("BankVcUpdate", ()->{
						QFilter filter = new QFilter("id", "in", ids);
						DynamicObject[] bankVcs = BusinessDataServiceHelper.load("cas_bankvccheck", "id,journalamt,stmtamt,adjuststatus,baladjust,verifystatus", new QFilter[] { filter });
						for (DynamicObject bankVc : bankVcs) {
							String bankVcId = String.valueOf(bankVc.getPkValue());
							Map<String, Object> map = updateMap.get(bankVcId);
							if (map == null) {
								continue;
							}
							for(Map.Entry<String , Object> entry : map.entrySet()){
								bankVc.set(entry.getKey(), entry.getValue());
							}
						}
						SaveServiceHelper.update(bankVcs);
					});
		}

		@Override
		public void before() {
			
			// Work is skipped past the first page or once `isfirst` is set. Otherwise the base's
			// page id is cached only the first time, so it stays the same across rebuilds in this
			// page.
			if((tempStart > 0 || BankVCCheckList.this.getPageCache().get("isfirst") != null)){
				return;
			} else {
				if(BankVCCheckList.this.getPageCache().get("pageId") == null) {
					BankVCCheckList.this.getPageCache().put("pageId", this.pageId);
				}
			}
			super.before();
		}
		
		@Override
		public void doProcess() {
			// Same guard as `before`. Setting `isfirst` right away means later refreshes reuse the
			// rows until `billRefresh`, a new search or `tblrefresh` clears it.
			if(tempStart > 0 || BankVCCheckList.this.getPageCache().get("isfirst") != null) {
				return;
			}
			
			BankVCCheckList.this.getPageCache().put("isfirst", this.pageId);
			// Rows are rebuilt only for the organization ids held by the base provider. With none,
			// nothing is written and `endDate` is not cached again.
			if (orgIds.isEmpty()) {
				return;
			}
			List<DynamicObject> vcChecksSave = new ArrayList<>();
			List<DynamicObject> vcChecksUpdate = new ArrayList<>();
			List<Long> vcChecksDelete = new ArrayList<>();
			// 根据组织循环查询对应的账户
			Set<Long> orgList = new HashSet<>(orgIds);
			for (Long orgId : orgList) {
				// Account and currency combinations for one organization under the current account
				// and currency filters. An organization with none keeps its existing rows; they
				// are not deleted.
				DynamicObjectCollection acctBanks = BalanceCountHelper.getAcctColl(orgId, acctIds, currencyIds);
				if(acctBanks == null || acctBanks.isEmpty()) {
					continue;
				}
				// Existing rows are keyed "accountId_currencyId" with an underscore, unlike the
				// dash keys used for balances, so keys from the two maps never mix.
				Map<String, Long> bankVcc = getBankVcc(orgId, new HashSet<>(acctIds), new HashSet<>(currencyIds));
				// Without a begin filter, the start date is `DateUtils.getLastDay` applied to the
				// end filter with 1.
				Date bizDate = dateFilterBegin == null ? DateUtils.getLastDay(dateFilterEnd,1) : dateFilterBegin;
				for(DynamicObject acctBank : acctBanks) {
					Long currencyid = acctBank.getLong("currencyid");
					if (currencyid == null){
						continue;
					}
					DynamicObject vcCheckObj = BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck");
					Long accountbankId = acctBank.getLong("accountbankid");
					Long bankcgsetting = acctBank.getLong("bankcgsetting");
					String key = accountbankId + "_" + currencyid;
					Long id = bankVcc.get(key);
					vcCheckObj.set("createtime", new Date());
					vcCheckObj.set("pageid", BankVCCheckList.this.getPageCache().get("pageId"));
					vcCheckObj.set("bankcgsetting",bankcgsetting);
					vcCheckObj.set("bizdate", bizDate);
					vcCheckObj.set("bizdateend", dateFilterEnd);
					// A new combination gets a full row with organization, account, currency and
					// creator. An existing one gets only its id plus the refreshed page id,
					// setting, dates and create time.
					if (id == null) {
						vcCheckObj.set("org", orgId);
						vcCheckObj.set("accountbank", accountbankId);
						vcCheckObj.set("currency", currencyid);
						vcCheckObj.set("creator", CasHelper.getCurrentUser());
						vcChecksSave.add(vcCheckObj);
					} else {
						vcCheckObj.set("id", id);
						vcChecksUpdate.add(vcCheckObj);
					}
					// Each key is removed once handled, so whatever remains afterwards is a row of
					// this user and organization with no matching combination left, and it is
					// deleted.
					bankVcc.remove(key);
				}
				vcChecksDelete.addAll(bankVcc.values());
				// Written for each organization that has accounts, always with the same value. An
				// empty string is stored when there is no end filter, which the toolbar actions
				// treat as a missing end date.
				BankVCCheckList.this.getPageCache().put("endDate", dateFilterEnd != null ? DateUtils.formatString(dateFilterEnd, "yyyy-MM-dd HH:mm:ss") : "");
			}
			
			// Inserts run first, then updates, then deletes. Each step runs only when its list is
			// not empty.
			if(!vcChecksSave.isEmpty()) {
				SaveServiceHelper.save(vcChecksSave.toArray(new DynamicObject[] {}));
			}
			if(!vcChecksUpdate.isEmpty()) {
				SaveServiceHelper.update(vcChecksUpdate.toArray(new DynamicObject[]{}));
			}
			if(!vcChecksDelete.isEmpty()) {
				DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_bankvccheck"), vcChecksDelete.toArray());
			}
		}
		
		@Override
		protected List<Long> getOrgIds(QFilter filter) {
			// Organizations chosen in the filter are narrowed to those whose cash management
			// initialization is finished (`isfinishinit` "1"). The base list is cleared and
			// refilled in place.
			List<Long> orgIds = super.getOrgIds(filter);
			// 如果组织不为空，查询已启用的组织
			if (orgIds.size() > 0) {
				DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id", new QFilter[] {new QFilter("org", QCP.in, orgIds), new QFilter("isfinishinit", QCP.equals, "1") });
				orgIds.clear();
				orgIds.addAll(OrgHelper.getIdList(coll));
			} else {
				// 如果筛选组织为空，查询当前用户有权限的资金组织
				DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),appId, "cas_bankvccheck", "47150e89000000ac");
				
				orgIds = OrgHelper.getIdList(orgList);
			}
			return orgIds;
		}
		
		/**
		 * 查询存在未勾对银行对账单的账户币别
		 */
		private Map<String, String> getBankStatementStatus(HashSet<Long> accountBankIdList, Date endDate) {
			// Uses the start of the day after the truncated end date with `less_than`, so
			// everything on the end day itself is included. An end date at any time of day D gives
			// a bound at the start of D+1.
			Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
			QFilter filter = new QFilter("accountbank", QCP.in, accountBankIdList)
					.and(new QFilter("ischeck", QCP.equals, "0"))
					.and(new QFilter("bizdate", QCP.less_than, nextDay))
					.and(new QFilter("isbank","=", "1"));
					
			DataSet dataSet = QueryServiceHelper.queryDataSet("getBankStatementStatus", 
		    		"cas_bankstatement", "accountbank,currency", filter.toArray(), null);
			// Distinct account and currency pairs; the map value "true" is only a presence marker
			// read by `getData`.
			DataSet dataSetCopy = dataSet.distinct();
			Map<String, String> map = new HashMap<>();
			for(Row row: dataSetCopy) {
				String key = row.getString("accountbank") + '-' + row.getString("currency");
				map.put(key, "true");
			}
			return map;
		}

		private Map<String, String> getBankJournalStatus(HashSet<Long> accountBankIdList, Date endDate) {
			// Same as the statement lookup but on journal `bookdate`, with no `isbank` condition.
			Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
			QFilter filter = new QFilter("accountbank", QCP.in, accountBankIdList)
					.and(new QFilter("ischeck", QCP.equals, "0"))
					.and(new QFilter("bookdate", QCP.less_than, nextDay));
			DataSet dataSet = QueryServiceHelper.queryDataSet("getBankJournalStatus",
					"cas_bankjournal", "accountbank,currency", filter.toArray(), null);
			DataSet dataSetCopy = dataSet.distinct();
			Map<String, String> map = new HashMap<>();
			for(Row row: dataSetCopy) {
				String key = row.getString("accountbank") + '-' + row.getString("currency");
				map.put(key, "true");
			}
			return map;
		}

		/**
		 * 查询余额调整单数据
		 */
		private Map<String, String> getBalanceAdjust(HashSet<Long> accountBankIdList, Date beginDate, Date endDate) {
			// Adjustment bills for the accounts dated from `beginDate` up to the day after
			// `endDate`, excluding period 0. Each maps "bankaccount-currency" to its bill number,
			// and when two bills share a key the one read later replaces the other.
			QFilter qFilter = new QFilter("bankaccount",QCP.in, accountBankIdList);
			qFilter.and(new QFilter("bizdate",QCP.less_than, DateUtils.getNextDay(endDate,1)).and("bizdate", QCP.large_equals, beginDate)).and("period", "!=", 0 );
			DataSet dataSet = QueryServiceHelper.queryDataSet("getBalanceAdjust", 
		    		"cas_balanceadjust", "bankaccount,currency,billno", qFilter.toArray(), null);
			Map<String, String> map = new HashMap<>();
			for(Row row : dataSet) {
				String key = row.getString("bankaccount") + '-' + row.getString("currency");
				map.put(key, row.getString("billno"));
			}
			return map;
		}
		
		
	}
	
	
	/**
	 * 获取账户对应的日记账余额
	 */
	private Map<String, BigDecimal> getAccountBalance(DynamicObject[] datas, Date endDate) {
		// Returns null for no rows, and the caller skips the merge in that case. Only keys already
		// listed in the cached `CACHE_KEY_ACCT_CRY` set are fetched, and each key only once even
		// when several rows share it.
		if(datas == null || datas.length == 0) {
			return null;
		}
		String acctCryStr = this.getPageCache().get(CACHE_KEY_ACCT_CRY);
		Set<String> accCrySet = EmptyUtil.isEmpty(acctCryStr) ? new HashSet<>() : (Set<String>)SerializeUtils.fromJsonString(acctCryStr, Set.class);
		
		Map<String, BigDecimal> map = new HashMap<>();
		for (DynamicObject data : datas) {
			DynamicObject accountBank = data.getDynamicObject("accountbank");
			DynamicObject currency = data.getDynamicObject("currency");
			if (accountBank == null || currency == null) {
				continue;
			}
			long accountBankId = accountBank.getLong("id");
			long currencyId = currency.getLong("id");
			String key = String.valueOf(accountBankId) + '-' + currencyId;
			if(!accCrySet.contains(key) || map.containsKey(key)) {
				continue;
			}
			// The journal balance for one account and currency at the end date, from the balance
			// service.
			BigDecimal bankBalance = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
			map.put(key, bankBalance);
		}
		return map;
	}
	
	/**
	 * 查询当前用户在该组织下已有的对账工作台记录，键为账户_币别
	 */
	private Map<String, Long> getBankVcc(Long orgId, Set<Long> acctIds, Set<Long> currencyIds) {
		// This user's existing workbench rows for one organization, optionally limited to the
		// given accounts and currencies. The caller passes copies of its sets.
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("creator", QCP.equals, CasHelper.getCurrentUser());
		if (acctIds != null && !acctIds.isEmpty()) {
			filter.and("accountbank",QCP.in, acctIds);
		}
		if (currencyIds != null && !currencyIds.isEmpty()) {
			filter.and("currency",QCP.in, currencyIds);
		}
		DynamicObjectCollection bankVccList = QueryServiceHelper.query("cas_bankvccheck", "id,accountbank,currency", new QFilter[] {filter});
		Map<String, Long> map = new HashMap();
		if (bankVccList != null) {
			for (DynamicObject d : bankVccList) {
				// Keyed "accountId_currencyId", the same format as `doProcess` builds. If two rows
				// share a key, the id read later replaces the earlier one.
				map.put(d.getString("accountbank") + "_" + d.getString("currency"), d.getLong("id"));
			}
		}
		return map;
	}

}
