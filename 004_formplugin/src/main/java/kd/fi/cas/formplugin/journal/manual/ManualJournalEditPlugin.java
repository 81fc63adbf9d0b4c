/*
 * Lets a user key in several cash or bank journal lines at once, under one organisation, account
 * and currency, and then writes each line out as its own journal record. Subclasses supply the
 * bill type and the account filter. The bill type decides which entity, account field and
 * fund-flow detail entity are used. Field edits go through propertyChanged, which keeps debit and
 * credit exclusive per row, recalculates local amounts and header totals, and adds a blank row
 * when the last row gets an amount. Saving trims trailing empty rows, checks dates, amounts,
 * periods and exchange rates, then builds and persists one record per row inside a new
 * transaction.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Subclasses implement getBillType and getAcctFilter. The string returned by getBillType drives
 * every bank-or-cash choice below, so a wrong value silently switches the whole form to cash mode.
 */
abstract class ManualJournalEditPlugin extends AbstractBillPlugIn {

    /**
     * Records failures of extension plugins during save, and the bill numbers sent to the balance
     * model log.
     */
    private static final Log logger = LogFactory.getLog(ManualJournalEditPlugin.class);

    protected final String BTN_MANUAL_ADD = "btn_add";
    protected final String BTN_MANUAL_DEL = "btn_del";

    /**
     * When the page cache holds "true" under this key, propertyChanged ignores every change, so
     * none of the debit/credit, exchange-rate or total updates run.
     */
    protected final String IS_AUTO_FILLSTATUS = "isAutoFillStatus";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are attached here, once the controls exist, by calling addListener.
        super.registerListener(e);
        addListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller passes its filtered organisation ids in this custom parameter; it may be
        // absent, in which case no default org is set from it.
        List<Long> orgs = (List<Long>) fsp.getCustomParam("filtersCacheOrgsKey");
        // This removes entries from the list taken from the show parameter in place, so the list
        // must allow removal.
        removeNonManualModeOrg(orgs); // 排除非手工模式的组织
        if (orgs != null && orgs.size() > 0) {
            // Example: filtered ids [101, 205] give org 101 and leave the field editable, while
            // [101] alone sets org 101 and locks the field.
            this.getModel().setValue("org", orgs.get(0));
            if (orgs.size() == 1) {
                this.getView().setEnable(false, "org");
            }
        }

        // The org is read back from the model, so period type and base currency are filled
        // whenever an org ends up set, whether or not the list above set it.
        Object org = this.getModel().getValue("org");
        if (org != null) {
            this.fillOrgAndPeriodInfo(((DynamicObject) org).getLong("id"));
        }
        // With fewer than two rows this does nothing; otherwise it drops trailing rows whose debit
        // and credit are both zero, before the starter row is added.
        this.reviseData();
        // 创建空白行
        int rowIndex = this.getModel().createNewEntryRow("manualentry");
        // The blank starter row gets rate 1 only if header currency equals base currency; while
        // currency is still empty, the rate is left unset.
        setExchangerate(rowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Form id of the concrete manual bill. Only "cas_manualbankjournal", in any letter case, puts
     * the plugin in bank mode; any other value means cash mode.
     */
    protected abstract String getBillType();

    /**
     * 是否银行日记账类型单据
     * @return true:银行日记账；false:现金日记账
     */
    private Boolean isBankBillType() {
        return "cas_manualbankjournal".equalsIgnoreCase(this.getBillType());
    }

    /**
     * Entity that each entry row is saved to as a separate journal record.
     */
    private String getMainEntity() {
        return this.isBankBillType() ? "cas_bankjournal" : "cas_cashjournal";
    }

    /**
     * Fund-flow detail entity whose rows point back to a journal through billid.
     */
    private String getFoundEntity() {
        return this.isBankBillType() ? "cas_bankjournalentry" : "cas_cashjournalentry";
    }

    /**
     * Header field holding the selected account; the same field name is also written on each saved
     * journal record.
     */
    private String getAccountName() {
        return this.isBankBillType() ? "accountbank" : "accountcash";
    }

    protected void addListener() {
        // Toolbar clicks reach itemClick, where only bar_save does any work in this class.
        this.addItemClickListeners("advcontoolbarap");

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Each id is parsed through its string form, so Integer, Long or String values in the
        // parameter all become Long. The result is a fresh list, so filtering it leaves the
        // caller's list untouched.
        List<Object> orgIds = (List<Object>) fsp.getCustomParam("filtersCacheOrgsKey");
        List<Long> orgs = new ArrayList<>();
        if (orgIds != null && orgIds.size() > 0) {
            orgIds.forEach(o -> {
                orgs.add(Long.parseLong(String.valueOf(o)));
            });
        }

        // Drops each org for which none of the three SystemParameterHelper mode checks is true, so
        // the org picker offers only the orgs that remain.
        this.removeNonManualModeOrg(orgs); // 排除非手工的组织

        BasedataEdit org = (BasedataEdit) this.getControl("org");
        // Limits the org picker to the filtered ids through the "range" custom parameter. The ids
        // are computed once, at registration; with none left, the picker is not limited.
        org.addBeforeF7SelectListener((evt) -> {
            if (orgs != null && orgs.size() > 0) {
                ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                lsp.setCustomParam("range", orgs);
            }
        });


        BasedataEdit acct = (BasedataEdit) this.getControl(this.getAccountName());
        // The account picker needs an org first; without one, the pick is cancelled with a tip.
        // Otherwise the subclass filter for that single org is applied.
        acct.addBeforeF7SelectListener((evt) -> {
            DynamicObject mainOrg = (DynamicObject) this.getModel().getValue("org");
            if (mainOrg == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "ManualJournalEditPlugin_25", "fi-cas-formplugin"));
                return;
            }
            // Whether closed accounts are offered comes from a Boolean custom parameter supplied
            // by the page that opened this form.
            boolean isContainClosed = (Boolean) fsp.getCustomParam("filtersCacheCONTAINKey");
            QFilter[] filters = getAcctFilter(isContainClosed, Collections.singletonList(mainOrg.getLong("id")));
            // A null or empty filter array from the subclass leaves the account picker unfiltered.
            if (filters != null && filters.length >= 1) {
                LspWapper lsp = new LspWapper(evt);
                lsp.setFilters(filters);
            }
        });

        BasedataEdit settleType = (BasedataEdit) this.getControl("settlementtype");
        settleType.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

            // Bank bills may pick settlement types whose code is in the listed set, cash bills
            // only those with code "0". The bill type is checked again each time the picker opens.
            String filterKey = this.isBankBillType() ? "in" : "=";
            Object filterValue = this.isBankBillType() ? Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13") : "0";
            QFilter filter = new QFilter("settlementtype", filterKey, filterValue);
            param.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit currency = (BasedataEdit) this.getControl("currency");
        currency.addBeforeF7SelectListener((evt) -> {
            // Limits currency choices to those configured on the selected account. With no
            // account, no currency collection or no usable rows, the picker is not restricted.
            DynamicObject account = this.getModel().getDataEntity().getDynamicObject(this.getAccountName());
            if (account == null || account.getDynamicObjectCollection("currency") == null) {
                return;
            }
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
            List<Object> currencyIds = new ArrayList<>(currencys.size());
            for (int i = 0; i < currencys.size(); i++) {
                DynamicObject item = currencys.get(i);
                if (item != null) {
                    // Reads the referenced currency of each account currency row by property index
                    // 1 and collects its primary key.
                    currencyIds.add(item.getDynamicObject(1).getPkValue());
                }
            }
            if (currencyIds.isEmpty()) {
                return;
            }

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Single select, so exactly one currency is written back to the header field.
            param.setMultiSelect(false);
            QFilter filter = new QFilter("id", "in", currencyIds);
            param.getListFilterParameter().setFilter(filter);
        });

        // 收支项目过滤
        BasedataEdit fundFlow = (BasedataEdit) this.getControl("fundflowitem");
        fundFlow.addBeforeF7SelectListener(select -> {
            // Passes the current org's primary key, as a string, to the fund-flow item picker;
            // nothing is sent while no org is chosen.
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            Object orgv = this.getModel().getValue("org");
            if (orgv != null) {
                showParam.setCustomParam("org", String.valueOf(((DynamicObject) orgv).getPkValue()));
            }
        });
    }

    /**
     * 排除非手工模式的组织
     *
     * @param orgs
     */
    private void removeNonManualModeOrg(List<Long> orgs) {
        // Works in place through the iterator, so the list passed in must support removal. A null
        // or empty list is left alone.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Iterator<Long> it = orgs.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            // Null elements are skipped and stay in the list.
            if (null == object) {
                continue;
            }
            // Converting through toString lets the same check run whatever numeric type the
            // element really holds at runtime.
            Long orgId = Long.valueOf(object.toString());
            // An org is kept if any one of the three mode checks is true for it; it is removed
            // only when all three are false.
            if (!SystemParameterHelper.isManualJournal(orgId) && !SystemParameterHelper.isVoucherMixBookJournal(orgId)
                    && !SystemParameterHelper.isTradeMixHandJournal(orgId)) {
                it.remove();
            }
        }
    }

    private void fillOrgAndPeriodInfo(Long orgId) {
        // Ids below 1 are ignored. If the org has no cash-management init record, period type and
        // base currency keep their earlier values, while orgid is still updated.
        if (orgId == null || orgId < 1) {
            return;
        }
        this.getModel().setValue("orgid", orgId);

        // 获取周期类型
        QFilter filter = new QFilter("org", "=", orgId);
        // One init record per org is expected; queryOne takes the single match for this org.
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit",
                "id,standardcurrency,periodtype", filter.toArray());
        if (initOrg != null) {
            this.getModel().setValue("periodtype", initOrg.get("periodtype"));
            this.getModel().setValue("basecurrency", initOrg.get("standardcurrency"));
        }
    }

    protected boolean isAutoFilling() {
        // True only when the cached string parses as true, ignoring case; a missing or empty value
        // counts as false.
        String isAutoFillStatus = getPageCache().get(IS_AUTO_FILLSTATUS);
        if (StringUtils.isNotEmpty(isAutoFillStatus) && Boolean.parseBoolean(isAutoFillStatus)) {
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only bar_save is handled by this plugin; other item keys fall through with no effect.
        switch (key) {
            case "bar_save":
                this.save();
                break;
            case "bar_new":

                break;

        }
    }

    /**
     * 根据当前界面基础信息返回账户过滤条件
     *
     * @param isContainClosed 是否包含已销户账户
     * @param orgs            组织
     */
    protected abstract QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgs);

    /**
     * Dispatches by field name. Amount and exchange-rate work uses the entry's current row index
     * rather than a row index taken from the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Programmatic filling marked in the page cache skips all of the reactions below.
        if (isAutoFilling()) {
            return;
        }
        String name = e.getProperty().getName();
        // Only the first change in the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            case "debitamount":
                // Example: typing 100 into debit on a row whose credit is 50 resets credit to 0,
                // recomputes totals, sets local amount to 100 times the rate, and adds a blank row
                // if this was the last row.
                this.changeX("debit", "debitamount",
                        "creditamount", newValue, oldValue);
                this.localAmount();// 本币金额计算
                // If the new amount is zero, localAmount writes nothing when both sides are zero,
                // so this clears the old local amount instead.
                this.localAmountIsNull(newValue);
                break;
            case "creditamount":
                this.changeX("credit", "creditamount",
                        "debitamount", newValue, oldValue);
                this.localAmount();// 本币金额计算
                this.localAmountIsNull(newValue);
                break;
            case "billstatus":
                // A status change refreshes the whole view and then trims trailing empty rows.
                this.getView().updateView();
                this.reviseData();
                break;
            case "exchangerate":
                // Only the current row's local amount is recomputed; other rows keep theirs.
                this.localAmount();// 本币金额计算
                break;
            case "currency":
                IDataModel model = this.getModel();
                Object currency = model.getValue("currency");
                Object basecurrency = model.getValue("basecurrency");
                // When header currency equals base currency, every row's rate is set to 1. For any
                // other currency, rates are left as they were; rows still at zero get a rate from
                // the rate table at save time.
                if (currency != null && basecurrency != null &&
                        ((DynamicObject) currency).getLong("id") == ((DynamicObject) basecurrency).getLong("id")) {
                    for (int i = 0; i < model.getEntryRowCount("manualentry"); i++) {
                        model.setValue("exchangerate", 1, i);
                    }
                }
                break;
            case "org":
                // The account list is filtered by organisation, so changing the organisation
                // clears the account and the currency that depended on it, and the journals are
                // booked to the new organisation and its period type and base currency.
                this.getModel().setValue(this.getAccountName(), null);
                this.getModel().setValue("currency", null);
                // Clearing the org leaves orgid, period type and base currency as they were; only
                // a chosen org object refreshes them.
                if (newValue instanceof DynamicObject) {
                    this.fillOrgAndPeriodInfo(((DynamicObject) newValue).getLong("id"));
                }
                break;

        }
    }

    /**
     * 本币金额计算
     */
    public void localAmount() {
        // Works on the current entry row, which is the row being edited when called from
        // propertyChanged.
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        IDataModel model = this.getModel();
        Object exchangerate = model.getValue("exchangerate", rowIndex);
        // A missing rate sets local amount to zero.
        if (exchangerate == null) {
            model.setValue("localamount", BigDecimal.ZERO, rowIndex);
        } else {
            Object debit = model.getValue("debitamount", rowIndex);
            Object credit = model.getValue("creditamount", rowIndex);
            // A nonzero debit wins over credit. Example: debit 200 at rate 7.1 gives 1420.0. If
            // both are zero, nothing is written here. Both amounts must be non-null BigDecimals
            // for these casts and comparisons.
            if (((BigDecimal) debit).compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("localamount", ((BigDecimal) debit).multiply((BigDecimal) exchangerate), rowIndex);
            } else if (((BigDecimal) credit).compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("localamount", ((BigDecimal) credit).multiply((BigDecimal) exchangerate), rowIndex);
            }
        }
    }

    public void localAmountIsNull(Object newValue) {
        // Expects a non-null BigDecimal; only a zero new amount clears the current row's local
        // amount.
        if (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
            final int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
            IDataModel model = this.getModel();
            model.setValue("localamount", BigDecimal.ZERO, rowIndex);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Copying a row adds its amounts to the entry, so the header totals are recomputed.
        if ("copyentryrow".equals(operateKey)) {
            this.calculateXSum();
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        // Removing rows lowers the totals, so they are recomputed from the rows that remain.
        this.calculateXSum();
    }

    private void isNullAccountBank(String amountField) {
        Object dynamicObjectBank = this.getModel().getValue(this.getAccountName());
        Object dynamicObjectCurr = this.getModel().getValue("currency");
        // Both account and currency missing gives an error notification, one missing gives a tip.
        // In each case the edited amount field is reset to zero.
        if (dynamicObjectBank == null && dynamicObjectCurr == null) {
            this.getView().showErrorNotification(this.isBankBillType() ?
                    ResManager.loadKDString("请先选择银行账户和币别", "BankStatementManualEdit_2", "fi-cas-formplugin")
                    : ResManager.loadKDString("请先选择现金账户和币别", "ManualJournalEditPlugin_23", "fi-cas-formplugin"));
            this.getModel().setValue(amountField, BigDecimal.ZERO);
        } else if (dynamicObjectBank == null) {
            this.getView().showTipNotification(this.isBankBillType() ?
                    ResManager.loadKDString("请先选择银行账户", "BankStatementManualEdit_12", "fi-cas-formplugin")
                    : ResManager.loadKDString("请先选择现金账户", "ManualJournalEditPlugin_24", "fi-cas-formplugin"));
            this.getModel().setValue(amountField, BigDecimal.ZERO);
        } else if (dynamicObjectCurr == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择币别", "BankStatementManualEdit_13", "fi-cas-formplugin"));
            this.getModel().setValue(amountField, BigDecimal.ZERO);
        }
    }

    /**
     * 修改账目之后，修改默认币别
     *
     * @param newValue
     */
    protected void changeAccount(Object newValue) {
        // Null means the account was cleared, and nothing is done.
        if (newValue == null) {
            return;
        }

        DynamicObject acct = (DynamicObject) newValue;
        DynamicObject defaultCurrency = acct.getDynamicObject("defaultcurrency");
        // Without a default currency, the first entry of the account's currency list is used; an
        // empty list leaves no currency.
        if (defaultCurrency == null) {
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            defaultCurrency = currencys.isEmpty() ? null : currencys.get(0).getDynamicObject("fbasedataid");
        }
        // An account with no currency at all is cleared again, so no account stays selected
        // without a currency.
        if (defaultCurrency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置币别！", "ManualJournalEditPlugin_2", "fi-cas-formplugin"));
            this.getModel().setValue(this.getAccountName(), null);
            return;
        }
        // 设置币别
        this.getModel().setValue("currency", defaultCurrency.getPkValue());
        this.calculateXSum();
    }

    /**
     * 借贷方当前行金额互斥、新增下一空白行
     *
     * @param filedKey      "debit"/"credit"
     * @param amountField   "debitamount"/"creditamount" 当前行借/贷方金额
     * @param disableField  "creditamount"/"debitamount" 当前金额大于0时置为0的另一方金额
     * @param newValue      当前金额新值
     * @param oldValue      当前金额旧值
     */
    private void changeX(final String filedKey, final String amountField,
                         final String disableField, final Object newValue, final Object oldValue) {
        this.isNullAccountBank(amountField);
        // newValue must be a non-null BigDecimal.
        BigDecimal amount = (BigDecimal) newValue;
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        // Only a positive amount clears the other side; zero or a negative amount leaves it.
        // Example: entering credit -5 keeps an existing debit.
        if (amount.doubleValue() > 0) {
            this.getModel().setValue(disableField, BigDecimal.ZERO, rowIndex);
        }
        // Totals are computed before any blank row is added; a blank row would add zero anyway.
        this.calculateXSum();
        // 自动新增一行空白记录并设置汇率等信息
        this.autoCreateLastEntry();
    }

    /**
     * 自动新增一行空白记录
     * 当修改动作发生在最后一行且借贷方金额不全为零时
     */
    private void autoCreateLastEntry() {
        int size = this.getModel().getEntryRowCount("manualentry");
        if (size < 1) {
            return;
        }
        int currentIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        // Edits on any row but the last never add rows.
        if (currentIndex != size - 1) {
            return;
        }
        DynamicObject lastEntry = this.getModel().getEntryRowEntity("manualentry", size - 1);
        if (lastEntry == null) {
            return;
        }
        BigDecimal debit = lastEntry.getBigDecimal("debitamount");
        BigDecimal credit = lastEntry.getBigDecimal("creditamount");
        // A last row with both amounts zero is already the blank row, so no second one is added.
        if (debit.doubleValue() == 0 && credit.doubleValue() == 0) {
            return;
        }
        // 创建空白新行
        int rowIndex = this.getModel().createNewEntryRow("manualentry");
        // The new row gets rate 1 only when header currency matches base currency.
        this.setExchangerate(rowIndex);
    }

    /**
     * 设置汇率
     *
     * @param index
     */
    public void setExchangerate(int index) {
        IDataModel model = this.getModel();
        Object currency = model.getValue("currency");
        Object basecurrency = model.getValue("basecurrency");
        // Currencies are compared by id. A differing or missing currency leaves the row rate for
        // the user or for the rate lookup in checkSaveInfo.
        if (currency != null && basecurrency != null && ((DynamicObject) currency).getLong("id") == ((DynamicObject) basecurrency).getLong("id")) {
            model.setValue("exchangerate", 1, index);
        }
    }

    private Long getOrgId() {
        // Reads orgid, which fillOrgAndPeriodInfo sets. This is null until an org with a valid id
        // has been chosen.
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        if (org != null) {
            return org.getLong("id");
        }
        return null;
    }

    /**
     * 计算合计
     */
    private void calculateXSum() {
        // Debit and credit are summed over all entry rows and both totals are written to the header
        // (a zero total too, so a deleted or cleared amount leaves no stale total).
        BigDecimal debitSum = new BigDecimal(0);
        BigDecimal creditSum = new BigDecimal(0);
        DynamicObjectCollection manualEntrys = this.getModel().getEntryEntity("manualentry");
        // Each row's amounts must be non-null, since BigDecimal.add throws on null.
        for (DynamicObject entry : manualEntrys) {
            debitSum = debitSum.add(entry.getBigDecimal("debitamount"));
            creditSum = creditSum.add(entry.getBigDecimal("creditamount"));
        }
        this.getModel().setValue("debitsum", debitSum);
        this.getModel().setValue("creditsum", creditSum);
    }

    /**
     * 检查分录信息
     *
     * @return true 校验通过；false 校验未通过
     */
    private boolean checkSaveInfo() {
        IDataModel model = this.getModel();
        // Same field that getAccountName returns for the current bill type.
        DynamicObject acct = (DynamicObject) model.getValue(this.isBankBillType() ? "accountbank" : "accountcash");
        if (acct == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，未选择账号！", "ManualJournalEditPlugin_7", "fi-cas-formplugin"));
            return false;
        }
        // Rows have already been trimmed by reviseData in save, so a single blank row still counts
        // as one row here.
        int size = model.getEntryRowCount("manualentry");
        if (size < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，分录信息为空！", "ManualJournalEditPlugin_8", "fi-cas-formplugin"));
            return false;
        }

        // 0 组织启用时间之前的记账日期是不允许操作的
        Date startPeriod = null;
        Date currentPeriodBegin = null;
        Date currentPeriodEnd = null;
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        Long orgId = this.getOrgId();
        DynamicObject exratetable = null;
        // 初始化完成判断
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            this.getView().showTipNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            return false;
        }
        DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        // The begin date of the start period is the earliest booking date accepted below.
        startPeriod = initDy.getDate("startperiod.begindate");

        // When the org has no current period, the start period's begin and end dates are used for
        // the closed-period check instead.
        DynamicObject currentperiod = initDy.getDynamicObject("currentperiod");
        if (currentperiod != null) {
            currentPeriodBegin = currentperiod.getDate("begindate");
            currentPeriodEnd = currentperiod.getDate("enddate");
        } else {
            // 系统当前期间为空 则使用启用期间
            currentPeriodBegin = initDy.getDate("startperiod.begindate");
            currentPeriodEnd = initDy.getDate("startperiod.enddate");
        }

        // The rate table is needed for rows in a foreign currency whose rate is still zero.
        exratetable = initDy.getDynamicObject("exratetable");
        if (startPeriod == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的启用期间为空！", "ManualJournalEditPlugin_30", "fi-cas-formplugin")));
            return false;
        }
        if (currentPeriodBegin == null || currentPeriodEnd == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的当前期间为空！ ", "ManualJournalEditPlugin_31", "fi-cas-formplugin")));
            return false;
        }
        if (exratetable == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的初始化汇率表为空！ ", "ManualJournalEditPlugin_34", "fi-cas-formplugin")));
            return false;
        }

        Object account = model.getValue(this.getAccountName());
        Object currency = model.getValue("currency");
        Date balanceDate = null;
        String billNo = "";
        // With parameter cs095 off, the latest submitted or audited balance adjustment for this
        // org, account and currency sets a cutoff: rows booked before its business date are
        // rejected below. With cs095 on, no cutoff applies.
        boolean cs095 = SystemParameterHelper.getParameterBoolean(orgId, "cs095");
        if (cs095 == false) {
            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgId,((DynamicObject) account).getLong("id"),((DynamicObject) currency).getLong("id"));
            if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
                balanceDate = balanceAdust.getDate("bizdate");
                billNo = balanceAdust.getString("billno");
            }
        }

        boolean diffCurr = false;
        Object basecurrency = model.getValue("basecurrency");
        // diffCurr is true only when both currencies are set and their ids differ; a missing
        // currency counts as the same.
        if (currency != null && basecurrency != null && ((DynamicObject) currency).getLong("id") != ((DynamicObject) basecurrency).getLong("id")) {
            diffCurr = true;
        }
        for (int i = 0; i < size; i++) {
            DynamicObject entry = model.getEntryRowEntity("manualentry", i);

            // 1、校验交易日期与记账日期
            Date bookDate = entry.getDate("bookdate");
            Date bizDate = entry.getDate("bizdate");
            // A non-empty result from the helper is the message shown for this row; the row number
            // shown is one-based.
            String dateCheckCode = ManualJournalHelper.checkDate(bizDate, bookDate);
            if (StringUtils.isNotEmpty(dateCheckCode)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行： %2$s", "ManualJournalEditPlugin_9", "fi-cas-formplugin"), i + 1, dateCheckCode));
                return false;
            }
            // 2、借方金额和贷方金额不能都为空
            BigDecimal debit = entry.getBigDecimal("debitamount");
            BigDecimal crdit = entry.getBigDecimal("creditamount");
            // Per the messages shown, -1 means neither side has a value and -2 means both do; any
            // other code passes.
            int code = ManualJournalHelper.checkAmount(debit, crdit);
            if (code == -1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 借方金额与贷方金额不能同时为空！", "ManualJournalEditPlugin_10", "fi-cas-formplugin"), i + 1));
                return false;
            } else if (code == -2) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 借方金额与贷方金额不能同时有值！", "ManualJournalEditPlugin_11", "fi-cas-formplugin"), i + 1));
                return false;
            }

            //8 启用日期之前的记账日期不能新建（单据无论是新增还是修改 不能新建或者修改启用日期之前的记账日期的非草稿单据）
            if (startPeriod != null && bookDate.before(startPeriod)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 不允许新增初始化日期之前的日记账！", "ManualJournalEditPlugin_25", "fi-cas-formplugin"), i + 1));
                return false;
            }

            // 3、本币金额 = 借方金额 * 汇率
            if (diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
                // 取汇率表当前汇率
                BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(((DynamicObject) currency).getLong("id"),
                        ((DynamicObject) basecurrency).getLong("id"), orgId, bizDate, exratetable.getLong("id"));
                if (exchangeRate == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 请维护当前日期的汇率！", "ManualJournalEditPlugin_35", "fi-cas-formplugin"), i + 1));
                    return false;
                } else {
                    this.getModel().setValue("exchangerate", exchangeRate, i);
                }
                if (debit.compareTo(BigDecimal.ZERO) != 0) {
                    model.setValue("localamount", debit.multiply(exchangeRate), i);
                } else if (crdit.compareTo(BigDecimal.ZERO) != 0) {
                    model.setValue("localamount", crdit.multiply(exchangeRate), i);
                }
            }
            // Same-currency rows with rate 0 get rate 1, so the saved local amount equals the
            // amount.
            if (!diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("exchangerate", BigDecimal.ONE, i);
            }


            //6 已结账期间之前的记账日期不能新建（单据无论是新增还是修改 不能新建  已结账期间之前的记账日期的非草稿单据）
            if (bookDate.compareTo(currentPeriodBegin) < 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行： 记账日期对应的期间已结账！", "ManualJournalEditPlugin_33", "fi-cas-formplugin"), i + 1));
                return false;
            }

            //7、记账日期之后已生成余额调节表，不允许手工录入日记账。
            if (null != balanceDate && balanceDate.compareTo(bookDate) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行： 记账日期之后已生成余额调节表[%2$s]", "ManualJournalEditPlugin_27", "fi-cas-formplugin"), i + 1, billNo));
                return false;
            }
        }
        return true;
    }

    /**
     * 保存数据
     */
    private void save() {
        // Trimming first keeps the trailing blank helper row from failing the amount check.
        this.reviseData();
        if (!this.checkSaveInfo()) {
            return;
        }
        // saveEvent either returns true or throws, so failures reach the user as exceptions, not
        // as a false result.
        if (this.saveEvent()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!", "ManualJournalEditPlugin_13", "fi-cas-formplugin"));
            // Clearing the changed flag stops beforeDoOperation from asking for confirmation on
            // the next new operation.
            this.getModel().setDataChanged(false);
            IFormView view = this.getView().getParentView();
            if (view != null) {
                // A parent view that is one of the two journal report forms is not refreshed; any
                // other parent view is.
                List<String> formrpt = Arrays.asList("cas_cashjournalformrpt", "cas_bankjournalformrpt");
                if (formrpt.indexOf(view.getFormShowParameter().getFormId()) < 0) {
                    this.getView().getParentView().updateView();
                }
            }
        }
    }

    /**
     * 从最后一行起，删除借贷方金额均为 0 的分录行
     */
    private void reviseData() {
        int size = this.getModel().getEntryRowCount("manualentry");
        // With fewer than two rows nothing is removed.
        if (size < 2) {
            return;
        }
        int lastIndex = size - 1;
        // Each pass checks the row at lastIndex and moves up only after a deletion, for size
        // passes in total. Example: rows [100, 0, 0] lose rows 2 and 1, and the third pass keeps
        // row 0. An empty row above a non-empty one stays.
        for (int i = 0; i < size; i++) {
            DynamicObject lastRow = this.getModel().getEntryRowEntity("manualentry", lastIndex);
            BigDecimal debit = lastRow.getBigDecimal("debitamount");
            BigDecimal credit = lastRow.getBigDecimal("creditamount");
            if (debit.compareTo(BigDecimal.ZERO) == 0 && credit.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().deleteEntryRow("manualentry", lastIndex);
                lastIndex--;
            }
        }
    }

    /**
     * 手工录入的日记账的保存事件
     *
     * @return
     */
    protected boolean saveEvent() {
        // Writes run in their own new transaction. On any exception it is marked for rollback and
        // the message is rethrown as a business exception; close runs in every case.
        TXHandle tx = TX.requiresNew();
        try {
            this.handleSaveMainInfo();
            // Setting status goes through propertyChanged, which refreshes the view and trims
            // empty rows.
            this.getModel().setValue("billstatus", BillStatusEnum.AUDIT.getValue());
        } catch (Exception e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return true;
    }

    /**
     * 保存信息到主表
     */
    public void handleSaveMainInfo() {

        IDataModel model = this.getModel();
        DynamicObject baseInfo = model.getDataEntity();
        String entity = this.getMainEntity();
        DynamicObjectCollection manualEntrys = model.getEntryEntity("manualentry");
        // With no rows, nothing is written and the save still counts as done.
        if (manualEntrys == null || manualEntrys.isEmpty()) {
            return;
        }
        // The org must be set; otherwise an "organisation does not exist" error aborts the save.
        if (model.getValue("org") == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在", "ManualJournalEditPlugin_36", "fi-cas-formplugin"));
        }
        //银行日记账，获取平衡账户期间
        DynamicObject account = (DynamicObject) baseInfo.get(this.getAccountName());
        DynamicObject recPeriod = null;
        // For bank bills, the balance account of the account's opening org supplies a
        // reconciliation period; rows booked in an earlier period are saved with isvalid false.
        // The account's openorg must be set.
        if (this.isBankBillType()) {
            if (EmptyUtil.isNoEmpty(account)) {
                DynamicObject accountOrg = account.getDynamicObject("openorg");
                Long accountOrgId = accountOrg.getLong("id");
                DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(accountOrgId);
                if (EmptyUtil.isNoEmpty(balanceAccount)) {
                    recPeriod = balanceAccount.getDynamicObject("recperiod");
                }
            }
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Date createTime = new Date();
        List<DynamicObject> journalList = new ArrayList<>(10);
        DynamicObject periodType = null;
        // The period type from the org status record is used to find each row's period id from its
        // booking date; without it, no period is set.
        DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol((Long) baseInfo.getDynamicObject("org").getPkValue());
        if (CasHelper.isNotEmpty(initDy)) {
            periodType = initDy.getDynamicObject("periodtype");//期间类型
        }
        // One timestamp string, to the second, is the batch number of every record in this save
        // and an argument to the code rule. createtime is shared too, and getSameBatchBillFilters
        // matches on both.
        String timeStr = DateUtils.formatString(createTime, "yyyyMMddHHmmss");
        for (int i = 0; i < manualEntrys.size(); i++) {
            Boolean isValid = true;
            DynamicObject manual = manualEntrys.get(i);
            // Each entry row becomes one journal record of the main entity.
            DynamicObject saveInfo = BusinessDataServiceHelper.newDynamicObject(entity);
            saveInfo.set("createtime", createTime);
            // The current user is recorded as creator, cashier and modifier.
            saveInfo.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            saveInfo.set("cashier", Long.valueOf(RequestContext.get().getUserId()));
            // Source 1 together with the bill type marks the record as entered on this bill; the
            // batch query filters on both.
            saveInfo.set("source", 1);
            saveInfo.set("sourcebilltype", this.getBillType());
            saveInfo.set("batchno", timeStr); // 同一批数据的标识
            saveInfo.set("billstatus", BillStatusEnum.AUDIT.getValue());
            saveInfo.set("org", this.getOrgId());
            saveInfo.set("currency", baseInfo.get("currency"));
            saveInfo.set("basecurrency", baseInfo.get("basecurrency"));
            saveInfo.set("settlementtype", manual.get("settlementtype"));
            saveInfo.set("description", manual.get("description"));
            saveInfo.set("bizdate", manual.get("bizdate"));
            saveInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            saveInfo.set("modifytime", new Date());
            Date bookDate = manual.getDate("bookdate");
            saveInfo.set("bookdate", bookDate);
            if (null != periodType) {
                long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType.getLong("id"));
                saveInfo.set("period", period);
            }
            if (this.isBankBillType() && EmptyUtil.isNoEmpty(recPeriod)) {
                DynamicObject periodByDate = PeriodHelper.getPeriodByDate(getOrgId(), bookDate);
                // The row is marked invalid when the period of its booking date comes before the
                // reconciliation period.
                if (EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)) {
                    isValid = false;
                }
            }
            if (this.isBankBillType()) {
                saveInfo.set("isvalid", isValid);
            }
            BigDecimal debit = manual.getBigDecimal("debitamount");
            BigDecimal credit = manual.getBigDecimal("creditamount");
            saveInfo.set("debitamount", debit);
            saveInfo.set("creditamount", credit);
            saveInfo.set("exchangerate", manual.getBigDecimal("exchangerate"));
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal localamount = BigDecimal.ZERO;
            // Direction is 1 for a positive debit and 2 for a positive credit; if neither is
            // positive, direction stays unset and both amounts stay zero. Local amount is
            // recomputed from the row rate. Example: credit 300 at rate 0.5 gives direction 2,
            // amount 300 and local amount 150.0.
            if (debit != null && debit.compareTo(BigDecimal.ZERO) > 0) {
                saveInfo.set("direction", 1);
                amount = debit;
                localamount = debit.multiply(manual.getBigDecimal("exchangerate"));
            } else if (credit != null && credit.compareTo(BigDecimal.ZERO) > 0) {
                saveInfo.set("direction", 2);
                amount = credit;
                localamount = credit.multiply(manual.getBigDecimal("exchangerate"));
            }
            saveInfo.set("localamount", localamount);
            saveInfo.set("oppunit", manual.get("oppunit"));

            saveInfo.set(this.getAccountName(), baseInfo.get(this.getAccountName()));
            // Bank accounts also copy their opening org onto the record.
            if ("accountbank".equals(this.getAccountName())) {
                saveInfo.set("openorg", ((DynamicObject) baseInfo.get(this.getAccountName())).get("openorg"));
            }

            if (this.isBankBillType()) {
                saveInfo.set("settlementnumber", manual.get("settlementnumber"));
                saveInfo.set("oppbank", manual.get("oppbank"));
                saveInfo.set("oppacctnumber", manual.get("oppacctnumber"));
                saveInfo.set("ischeck", manual.get("ischeck"));
            }

            // Bill numbers come from the code rule only when orgid is set. A blank source bill
            // number then defaults to the record's own new number.
            if (this.getOrgId() != null) {
                String code = CodeRuleHelper.generateNumber(this.getMainEntity(), saveInfo, String.valueOf(this.getOrgId()), timeStr);
                saveInfo.set("billno", code);
                String sourcebillnumber = manual.getString("sourcebillnumber");
                if (CasHelper.isEmpty(sourcebillnumber)) {
                    sourcebillnumber = code;
                }
                saveInfo.set("sourcebillnumber", sourcebillnumber); // 原始单据号
            }

            // Each record gets exactly one fund-flow detail row, carrying the same amounts,
            // counterparty, org and currency.
            DynamicObjectCollection entrys = saveInfo.getDynamicObjectCollection("entry");
            DynamicObject entry = entrys.addNew();
            entry.set("e_fundflowitem", manual.get("fundflowitem"));
            entry.set("e_amount", amount);
            entry.set("e_localamount", localamount);
            entry.set("e_oppunit", manual.get("oppunit"));
            entry.set("e_org", baseInfo.get("org"));
            entry.set("e_currency", baseInfo.get("currency"));
            try {
                // 扩展插件补充保存信息
                Iterator pluginIterator = this.getView().getFormShowParameter().createPlugin().iterator();

                while (pluginIterator.hasNext()) {
                    Object plugin = pluginIterator.next();
                    if (plugin instanceof ManualJournalExtend) {
                        ((ManualJournalExtend) plugin).extendSaveInfo(saveInfo, baseInfo, i);
                    }
                }
            } catch (Exception e) {
                ManualJournalEditPlugin.logger.error(e);
            }
            journalList.add(saveInfo);

        }
        // Bank journals update bill values and balances before saving. Every save writes the
        // balance model log and logs the bill numbers, then persists all records in one call.
        if (!journalList.isEmpty()) {
            if ("cas_bankjournal".equals(entity)) {
                CasBankJournalHelper.updateBillValue(journalList.toArray(new DynamicObject[]{}));
                CasBankJournalHelper.updateBalance(journalList.toArray(new DynamicObject[]{}));
            }
            BalanceModelLogHelper.doBalanceModelLog(journalList.toArray(new DynamicObject[]{}), OperateType.ADD);
            logger.info("casBalanceModelLog_needBalanceModelBillNo:{}:", journalList.stream().map(o ->
                     o.get("billno")).collect(Collectors.toSet()).toString());
            SaveServiceHelper.save(type, journalList.toArray(new DynamicObject[]{}));
        }
    }

    private boolean updateStatus4Unsubmit() {
        // Moves the batch from submitted back to saved. If the header is not submitted, or any
        // stored record is already saved, it stops before anything is saved.
        String status = (String) this.getModel().getValue("billstatus");
        if (!BillStatusEnum.SUBMIT.getValue().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("非提交状态，不必撤销！", "ManualJournalEditPlugin_14", "fi-cas-formplugin"));
            return false;
        }
        String billStatus = BillStatusEnum.SAVE.getValue();

        // Loads every stored record of the batch by header createtime and batchno. An empty batch
        // still changes the header status.
        DynamicObject[] dbs = this.getManualEntryDataFromDb(null, null);
        for (DynamicObject manualEntry : dbs) {
            String dbBillStatus = manualEntry.getString("billstatus");
            if (billStatus.equals(dbBillStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("非提交状态，不必撤销！", "ManualJournalEditPlugin_15", "fi-cas-formplugin"));
                return false;
            }
            manualEntry.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            manualEntry.set("modifytime", new Date());
            manualEntry.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(dbs);
        this.getModel().setValue("billstatus", billStatus);
        this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功!", "ManualJournalEditPlugin_16", "fi-cas-formplugin"));
        this.getView().updateView();
        return true;
    }

    private boolean updateStatus4Audit() {
        // Marks each batch record audited. If any record is already audited, it returns before
        // saving, so no record changes.
        String billStatus = BillStatusEnum.AUDIT.getValue();
        DynamicObject[] dbs = this.getManualEntryDataFromDb(null, null);
        for (DynamicObject manualEntry : dbs) {
            String dbBillStatus = manualEntry.getString("billstatus");
            if (billStatus.equals(dbBillStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已审核!", "ManualJournalEditPlugin_17", "fi-cas-formplugin"));
                return false;
            }
            manualEntry.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            manualEntry.set("modifytime", new Date());
            manualEntry.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(dbs);
        this.getModel().setValue("billstatus", billStatus);
        this.getView().showSuccessNotification(ResManager.loadKDString("审核成功!", "ManualJournalEditPlugin_18", "fi-cas-formplugin"));
        return true;
    }

    private boolean updateStatus4Unaudit() {
        String billStatus = BillStatusEnum.SAVE.getValue();
        DynamicObject[] dbs = this.getManualEntryDataFromDb(null, null);
        // Records whose voucher lookup gives a number keep their status, and their bill numbers
        // are collected for the message; all other records return to saved.
        Map<DynamicObject, SourceNumber> voucherMap = null;
        StringBuilder voucherSB = new StringBuilder();
        for (DynamicObject manualEntry : dbs) {
            String voucherNo = this.getVoucherNo(voucherMap, manualEntry);
            if (StringUtils.isNotEmpty(voucherNo)) {
                voucherSB.append(manualEntry.getString("billno")).append(' ');
                // 已生成凭证的单据状态不回退暂存态
            } else {
                manualEntry.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
                manualEntry.set("modifytime", new Date());
                manualEntry.set("billstatus", billStatus);
            }
        }
        SaveServiceHelper.save(dbs);
        this.getModel().setValue("billstatus", billStatus);
        if (voucherSB.length() > 0) {
            // The message is the success text, then the skipped bill numbers separated by spaces,
            // then the voucher notice.
            this.getView().showTipNotification(voucherSB.insert(0, ResManager.loadKDString("反审核成功!", "ManualJournalEditPlugin_19", "fi-cas-formplugin"))
                    .append(ResManager.loadKDString("已生成凭证，不可反审核!", "ManualJournalEditPlugin_20", "fi-cas-formplugin")).toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功!", "ManualJournalEditPlugin_21", "fi-cas-formplugin"));
        }
        return true;
    }


    /**
     * 在主表确保数据正确的前提下，保存各分录信息到分录表。
     *
     * @param billIds
     */
    protected void saveFoundInfo(List<Object> billIds) {
        // Loads the given journals. For each one, rows whose source bill number equals its bill
        // number write a fund-flow detail: the first stored detail is reused, otherwise a new one
        // is made.
        if (Utils.isListEmpty(billIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObject[] journals = BusinessDataServiceHelper.load(getMainEntity(), this.getJournalSelectFields(), new QFilter[]{filter});
        DynamicObjectCollection manualEntrys = this.getModel().getEntryEntity("manualentry");

        List<DynamicObject> editList = new ArrayList<>();
        List<DynamicObject> newList = new ArrayList<>();
        for (DynamicObject journal : journals) {
            DynamicObject[] foundDBs = this.getAllDBFoundBy(journal);
            DynamicObject found = null;
            if (foundDBs != null && foundDBs.length > 0) {
                found = foundDBs[0];
            }
            // A missing bill number becomes empty, so it matches only rows whose source bill
            // number is also empty.
            String billNo = journal == null ? null : journal.getString("billno");
            billNo = billNo == null ? "" : billNo;
            for (DynamicObject entry : manualEntrys) {
                if (billNo.equals(entry.getString("sourcebillnumber"))) {
                    DynamicObject foundUse = entry.getDynamicObject("fundflowitem");
                    // Stored details are first pruned by the collecting rule of the array overload
                    // of deleteEntryDate.
                    this.deleteEntryDate(foundDBs, foundUse, journal.getLong("id"));
                    DynamicObject saveObject = found == null ? BusinessDataServiceHelper.newDynamicObject(this.getFoundEntity()) : found;
                    boolean isNew = false;
                    // An id below 1 marks an unsaved object; only these get the journal's currency
                    // and go to the typed save below.
                    if (saveObject.getLong("id") < 1) {
                        saveObject.set("e_currency", journal.get("currency"));
                        isNew = true;
                    }
                    saveObject.set("billid", journal.getPkValue());
                    saveObject.set("e_fundflowitem", foundUse);
                    BigDecimal debit = journal.getBigDecimal("debitamount");
                    BigDecimal credit = journal.getBigDecimal("creditamount");
                    BigDecimal amount = BigDecimal.ZERO;
                    // The journal's positive debit, else its positive credit, becomes the amount;
                    // local amount is set to the same value, with no rate applied.
                    if (debit != null && debit.doubleValue() > 0) {
                        amount = debit;
                    } else if (credit != null && credit.doubleValue() > 0) {
                        amount = credit;
                    }
                    saveObject.set("e_amount", amount);
                    saveObject.set("e_localamount", amount);
                    saveObject.set("e_oppunit", journal.get("oppunit"));
                    saveObject.set("e_org", journal.get("org"));
                    saveObject.set("e_seq", 1);
                    if (this.isBankBillType()) {
                        saveObject.set("e_accountbank", journal.get("accountbank"));
                    } else {
                        saveObject.set("e_accountcash", journal.get("accountcash"));
                    }
                    if (isNew) {
                        newList.add(saveObject);
                    } else {
                        editList.add(saveObject);
                    }
                }
            }
        }

        if (!newList.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getFoundEntity());
            SaveServiceHelper.save(type, newList.toArray(new DynamicObject[]{}));
        }
        if (!editList.isEmpty()) {
            SaveServiceHelper.save(editList.toArray(new DynamicObject[]{}));
        }
    }

    private String getJournalSelectFields() {
        // Field list for loading journals; bank bills add account, counterparty bank fields and
        // the bank detail account, cash bills the cash account.
        String selectFields = "id,billno,createtime,sourcebilltype,auditor,org,currency,billstatus,sourcebillid," +
                "auditdate,basecurrency,direction,cashier,source,settlementtype,description,bizdate,bookdate," +
                "sourcebillnumber,batchno,debitamount,creditamount,oppunit,exchangerate,localamount,period," +
                "settlementnumber,modifier,modifytime," +
                "entry.e_fundflowitem,entry.e_amount,entry.e_localamount,entry.e_oppunit,entry.e_org,entry.e_currency,";
        if (this.isBankBillType()) {
            selectFields += "accountbank,oppacctnumber,oppbank,ischeck,entry.e_accountbank";
        } else {
            selectFields += "accountcash,entry.e_accountcash";
        }
        return selectFields;
    }

    /**
     * 从数据库中查找日记帐数据
     *
     * @param date    创建日期
     * @param batchNo 批次号
     * @return 查询结果，没有则是长度为0的数组
     */
    private DynamicObject[] getManualEntryDataFromDb(Date date, String batchNo) {
        // Null arguments fall back to the header createtime and batchno. If either is still
        // missing, no query runs and an empty array is returned.
        if (date == null) {
            date = (Date) this.getModel().getValue("createtime");
            if (date == null) {
                return new DynamicObject[0];
            }
        }
        if (StringUtils.isEmpty(batchNo)) {
            batchNo = (String) this.getModel().getValue("batchno");
            if (StringUtils.isEmpty(batchNo)) {
                return new DynamicObject[0];
            }
        }
        // Loads every property of the main entity for the matching batch.
        return BusinessDataServiceHelper.load(this.getMainEntity(),
                String.join(",", EntityPropertyHelper.getPropertys(this.getMainEntity())), this.getSameBatchBillFilters(date, batchNo));
    }

    /**
     * 获取同一保存时间且来源手工录入的日记账
     *
     * @param createTime 创建日期
     * @param batchNo    批次号
     * @return 条件数组
     */
    private QFilter[] getSameBatchBillFilters(Date createTime, String batchNo) {
        // Together the four conditions pick the records written by one save of this bill type:
        // same time, same batch, manual source.
        QFilter timeFilter = new QFilter("createtime", "=", createTime);
        QFilter batchNoFilter = new QFilter("batchno", "=", batchNo);
        QFilter sourceFilter = new QFilter("source", "=", "1");
        QFilter sourceTypeFilter = new QFilter("sourcebilltype", "=", this.getBillType());
        return new QFilter[]{timeFilter, batchNoFilter, sourceFilter, sourceTypeFilter};
    }

    private DynamicObject[] getAllDBFoundBy(DynamicObject journal) {
        // A null journal gives null, which saveFoundInfo treats as having no stored details.
        if (journal == null) {
            return null;
        }

        QFilter billIDFilter = new QFilter("billid", "=", journal.getPkValue());
        return BusinessDataServiceHelper.load(getFoundEntity(), getFoundSelectFields(), new QFilter[]{billIDFilter});
    }

    private String getFoundSelectFields() {
        String selectFields = "billid,e_fundflowitem,e_amount,e_localamount,e_oppunit,e_org,e_currency,e_seq,";
        if (this.isBankBillType()) {
            selectFields += "e_accountbank";
        } else {
            selectFields += "e_accountcash";
        }

        return selectFields;
    }

    private DynamicObject getSaveObjectBy(String idField, String entity, DynamicObject entry, DynamicObject[] dbDatas) {
        // Returns the stored object whose id equals the entry's idField value, or a new empty
        // object of the entity when no stored data is given or none matches.
        if (dbDatas == null || dbDatas.length == 0) {
            return BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            for (DynamicObject dbData : dbDatas) {
                if (entry.getLong(idField) == dbData.getLong("id")) {
                    return dbData;
                }
            }
            return BusinessDataServiceHelper.newDynamicObject(entity);
        }
    }


    private void deleteMainDate(IDataEntityType type, DynamicObject[] dbDatas, DynamicObjectCollection manualEntrys) {
        // Deletes stored journals that no entry row references through billid.
        if (dbDatas == null || dbDatas.length == 0) {
            return;
        }

        List<Object> delList = new ArrayList<>();

        for (DynamicObject dbData : dbDatas) {
            boolean isDel = true;
            for (DynamicObject entry : manualEntrys) {
                if (dbData.getLong("id") == entry.getLong("billid")) {
                    isDel = false;
                    break;
                }
            }
            if (isDel) {
                delList.add(dbData.getPkValue());
            }
        }

        if (delList.isEmpty()) {
            return;
        }
        // Bank journals are first reloaded and passed to deleteBalance, then deleted along with
        // their fund-flow details.
        if ("cas_bankjournal".equals(type.getName())) {
            CasBankJournalHelper.deleteBalance(BusinessDataServiceHelper.load(delList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(type.getName())));
        }
        DeleteServiceHelper.delete(type, delList.toArray(new Object[]{}));
        this.deleteEntryDate(delList);

    }

    private void deleteEntryDate(List<Object> delList) {
        // Deletes every fund-flow detail whose billid is in the list; an empty list does nothing.
        if (Utils.isListEmpty(delList)) {
            return;
        }
        QFilter filter = new QFilter("billid", "in", delList);
        DeleteServiceHelper.delete(this.getFoundEntity(), new QFilter[]{filter});
    }

    private String getVoucherNo(Map<DynamicObject, SourceNumber> sourceNumberMap, DynamicObject item) {
        // A null map, or no entry for the item, gives null.
        if (sourceNumberMap == null) {
            return null;
        }
        SourceNumber sourceNumber = sourceNumberMap.get(item);
        if (sourceNumber == null) {
            return null;
        }
        return sourceNumber.getVoucherNo();
    }

    private void deleteEntryDate(DynamicObject[] foundDBs, DynamicObject found, Long fid) {
        if (foundDBs == null || foundDBs.length == 0) {
            return;
        }

        // Collects the billids of stored details in order until one belongs to fid while found is
        // set, then deletes details with those billids. Example: details for bills [7, 9] with fid
        // 9 delete those of bill 7; with found null, both are collected.
        List<Object> delList = new ArrayList<>();
        for (DynamicObject db : foundDBs) {
            if (found != null && db.getLong("billid") == fid) {
                break;
            }
            delList.add(db.get("billid"));
        }

        this.deleteEntryDate(delList);
    }

    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // After the user answers Yes to the data-changed prompt, the changed flag is cleared, so
        // beforeDoOperation lets the re-invoked new operation through.
        if (callBackId.equals("new_call") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("new");
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (e.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate) e.getSource()).getOperateKey();

            // A new operation on unsaved data is cancelled and replaced by a confirm box; the
            // answer returns to confirmCallBack under the id new_call.
            if (opKey.equals("new") && this.getModel().getDataChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续新增？", "ManualJournalEditPlugin_22", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("new_call", this));
                e.setCancel(true);
            }

        }
    }
}
