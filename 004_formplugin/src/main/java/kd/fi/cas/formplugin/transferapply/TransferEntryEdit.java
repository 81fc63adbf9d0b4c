/*
 * Keeps each transfer-application entry row's payer account, payer bank, account short name,
 * payment channel, balance and last-update time consistent while the user edits payer
 * organization, payer account, currencies, expected date and payee bank. registerListener wires
 * the F7 pickers for payer account and settlement type, the toolbar and the pay-bill-number
 * hyperlink. Balances come by two routes: AcctBalanceHelper gives a single-account figure when a
 * payer account is chosen, and updateBalance then makes one batched running-balance service call,
 * which also serves the refreshbalance operation after beforeDoOperation limits the selection.
 * Rows are addressed by index in the entry "cas_transferapply_entry". The header "paycurrency"
 * filters the selectable accounts, while the row "entrypaycurrency" drives the batched balances.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Acts as the form's click listener and as the entry grid's hyperlink listener; hyperLinkClick
 * reacts only to the "e_paybillno" column.
 */
public class TransferEntryEdit extends BillEditPlugin implements ClickListener, HyperLinkClickListener {

    public static String[] acctStatuses = new String[]{"normal", "freeze", "closing"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners(new String[]{"refresh"});
        // The two F7 listeners must be attached here so that their filters are rebuilt each time a
        // picker opens, reading the current row values at that moment.
        setPayerAccBankListener();
        setSettleentTypeListener();
        EntryGrid entry = (EntryGrid) this.getView().getControl("cas_transferapply_entry");
        // Without this registration, clicks on the pay bill number column would not reach
        // hyperLinkClick.
        entry.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = (EntryGrid) this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            // An empty selection cancels the refreshbalance operation, so afterDoOperation only
            // runs when at least one row was selected.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "TransferEntryEdit_9", "fi-cas-formplugin"));
                args.setCancel(true);
                return;
            }
            Set<String> keySet = new HashSet<>();
            String key;
            for (int i : selectRows) {
                DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                DynamicObject currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
                DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", i);
                // Rows lacking a payer account, row currency or paying org are left out of the
                // count, just as updateBalance leaves them out of the service request.
                if (payerAccBank != null && currency != null && org != null) {
                    String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                    String currencyId = String.valueOf(currency.getLong("id"));
                    // The balance type comes from the paying org's "balancevalue" system
                    // parameter, so the same account and currency under orgs with different
                    // settings yield different keys.
                    String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                    key = payerAccBankId.concat(";").concat(currencyId).concat(";").concat(balanceType);
                    keySet.add(key);
                }
            }
            // Counts distinct account, currency and balance type combinations, so several rows on
            // the same account and currency count as one, while one account in two currencies
            // counts as two. The refresh is cancelled above 100. Like updateBalance, this check
            // uses the row currency "entrypaycurrency".
            if (keySet.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("所选账户过多会导致更新时间较长，因此系统控制每次更新账户数量（重复账户算1个，同一账户不同币别算多个）不超过100个，请选择不超过100个账户进行手动刷新", "TransferEntryEdit_10", "fi-cas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = (EntryGrid) this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            // The selection is read again from the grid rather than passed along from
            // beforeDoOperation, so it reflects the grid state after the operation.
            updateBalance(selectRows);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The payment channel stays disabled until a payer account is picked on that row, at which
        // point the e_payeraccbank branch enables it for the single row.
        getView().setEnable(Boolean.FALSE, new String[]{"e_paymentchannel"});
    }

    /**
     * Dispatches on the changed field key and acts on one row per event, taken from the first
     * change-set entry; further entries in a multi-row change are not visited.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        final ChangeData[] changeData = e.getChangeSet();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // The header currency is used only by the e_payeraccbank branch, for the immediate balance
        // lookup and the last-modify time.
        DynamicObject currency = (DynamicObject) model.getValue("paycurrency");
        if ("e_payorg".equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            if (newValue != null) {
                // A new paying org invalidates the chosen account, so every field derived from it
                // is reset, with the balance set to zero rather than null.
                getModel().setValue("e_payeraccbank", null, rowIndex);
                getModel().setValue("e_balance", Integer.valueOf(0), rowIndex);
                getModel().setValue("e_lastmodifytime", null, rowIndex);
                getModel().setValue("e_payerbank", null, rowIndex);
                getModel().setValue("e_paymentchannel", null, rowIndex);
                getModel().setValue("e_acctshort", null, rowIndex);
                String type = (String) getModel().getValue("transfertype");
                // For a same-entity transfer the payee is the paying org itself, so the payee
                // follows the org.
                if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
                    getModel().setValue("e_payee", newValue, rowIndex);
                }
            }
        } else if ("e_payeraccbank".equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", rowIndex);
            DynamicObject settlementType = (DynamicObject) this.getModel().getValue("e_settlementtype", rowIndex);
            // This also covers the user clearing the account. It resets the row and returns before
            // the helper calls that need the account's id.
            if (EmptyUtil.isEmpty(settlementType) || EmptyUtil.isEmpty(newValue)) {
                getModel().setValue("e_payeraccbank", null, rowIndex);
                getModel().setValue("e_balance", Integer.valueOf(0), rowIndex);
                getModel().setValue("e_lastmodifytime", null, rowIndex);
                getModel().setValue("e_payerbank", null, rowIndex);
                getModel().setValue("e_paymentchannel", null, rowIndex);
                getModel().setValue("e_acctshort", null, rowIndex);
                return;
            }
            DynamicObject bank = (DynamicObject) newValue.get("bank");
            // Balance is looked up for today with the org, the account and the header currency. An
            // empty result is stored as zero.
            BigDecimal balance = AcctBalanceHelper.getAccountBankCurrBalance(org.getLong("id"), newValue.getLong("id"), currency.getLong("id"), new Date());
            if (EmptyUtil.isEmpty(balance))
                balance = BigDecimal.ZERO;
            Date accountBankLastModifyTime = getAccountBankLastModifyTime(newValue.getLong("id"), currency.getLong("id"));
            // Sets the channel default and the combo items before the field is enabled for this
            // row.
            setPaymentChannelValue(newValue, rowIndex);
            getModel().setValue("e_balance", balance, rowIndex);
            getModel().setValue("e_lastmodifytime", accountBankLastModifyTime, rowIndex);
            getModel().setValue("e_payerbank", bank, rowIndex);
            getModel().setValue("e_acctshort", newValue.get("name"), rowIndex);
            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_paymentchannel"});
            // The batched refresh writes e_balance and e_lastmodifytime again from the row
            // currency "entrypaycurrency", replacing the two values set just above. When the row
            // currency is empty or the service returns no match, both end up null.
            updateBalance(new int[]{rowIndex});
        } else if ("e_expectdate".equals(fieldKey)) {
            Date newValue = (Date) changeData[0].getNewValue();
            // Today's date after DateUtils.truncateDate is the lower bound, so a date equal to it
            // passes and an earlier date is rejected.
            if (newValue != null && newValue.compareTo(DateUtils.truncateDate(new Date())) < 0) {
                getView().showErrorNotification(
                        ResManager.loadKDString("期望付款日期不能小于当前系统日期，请重新填写",
                                "TransferEntryEdit_1", "fi-cas-formplugin")
                );
                // The previous value is restored unless it is itself already in the past. For
                // example, a date kept from yesterday is cleared to null instead of being put
                // back.
                Date oldValue = (Date) changeData[0].getOldValue();
                if (oldValue != null && oldValue.compareTo(DateUtils.truncateDate(new Date())) < 0)
                    oldValue = null;
                getModel().setValue("e_expectdate", oldValue, rowIndex);
                return;
            }
        } else if ("e_payeebank".equals(fieldKey)) {
            // The payee bank is read back from the model row, and an empty value clears all four
            // receiving bank codes.
            DynamicObject payeeBank = (DynamicObject) model.getValue("e_payeebank", rowIndex);
            if (EmptyUtil.isEmpty(payeeBank)) {
                getModel().setValue("e_recbanknumber", null, rowIndex);
                getModel().setValue("e_recswiftcode", null, rowIndex);
                getModel().setValue("e_recroutingnum", null, rowIndex);
                getModel().setValue("e_recothercode", null, rowIndex);
                return;
            }
            // Copies the union number, SWIFT code, routing number and other code from the chosen
            // bank into the row.
            getModel().setValue("e_recbanknumber", payeeBank.get("union_number"), rowIndex);
            getModel().setValue("e_recswiftcode", payeeBank.get("swift_code"), rowIndex);
            getModel().setValue("e_recroutingnum", payeeBank.get("routingnum"), rowIndex);
            getModel().setValue("e_recothercode", payeeBank.get("other_code"), rowIndex);
        } else if ("paycurrency".equals(fieldKey)) {
            //修改付款币别，校验付款账户，如果付款账户的币别没有当前币别，则清空本行付款账户信息
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                return;
            }
            // The primary key is cast to Long so that contains() below compares it with the Long
            // keys taken from the account's currency entries.
            Long curId = (Long) newValue.getPkValue();
            DynamicObjectCollection payInfoEntryCol = model.getEntryEntity("cas_transferapply_entry");
            for (int i = 0; i < payInfoEntryCol.size(); i++) {
                DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                if (!EmptyUtil.isEmpty(payerAccBank)) {
                    DynamicObjectCollection payerCurrencyCol = payerAccBank.getDynamicObjectCollection("currency");
                    // Collects the primary keys of every currency the payer account supports,
                    // taken from the "fbasedataid" of each currency entry.
                    List<Object> payerCurrencyList = payerCurrencyCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                    // Only rows whose account lacks the new header currency are cleared. Here the
                    // balance is set to null and e_acctshort keeps its value, unlike the other
                    // clearing branches.
                    if (!payerCurrencyList.contains(curId)) {
                        this.getModel().setValue("e_payeraccbank", null, i);
                        this.getModel().setValue("e_payerbank", null, i);
                        this.getModel().setValue("e_balance", null, i);
                        this.getModel().setValue("e_lastmodifytime", null, i);
                        this.getModel().setValue("e_paymentchannel", null, i);
                    }
                }
            }
        } else if ("e_paymentchannel".equals(fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            String oldValue = (String) changeData[0].getOldValue();
            DynamicObject payerAccBank = (DynamicObject) model.getValue("e_payeraccbank", rowIndex);
            // Returns null when the new channel is allowed, otherwise the message to show; on
            // rejection the old value is put back and the error is displayed.
            String result = checkPaymentChannel(payerAccBank, newValue);
            if (result != null) {
                model.setValue("e_paymentchannel", oldValue, rowIndex);
                getView().showErrorNotification(result);
            }
        } else if ("entrypaycurrency".equals(fieldKey)) {
            // Changing a row's own currency refreshes just that row through the batched service.
            updateBalance(new int[]{rowIndex});
        }
    }

    /**
     * Returns the error message text, or null when the channel is acceptable. A null account, or
     * any channel other than online bank and bank-enterprise interface, always yields null. For
     * example, BEI on an account whose "issetbankinterface" is false returns the interface
     * message.
     */
    public static String checkPaymentChannel(DynamicObject payerAccBank, String newValue) {
        if (payerAccBank != null) {
            if (PaymentChannelEnum.ONLINEBANK.getValue().equals(newValue) && !payerAccBank.getBoolean("isopenbank")) {
                return ResManager.loadKDString("付款账户未开通网上银行", "TransferEntryEdit_2", "fi-cas-formplugin");
            }
            if (PaymentChannelEnum.BEI.getValue().equals(newValue) && !payerAccBank.getBoolean("issetbankinterface")) {
                return ResManager.loadKDString("付款账户未开通银企接口", "TransferEntryEdit_3", "fi-cas-formplugin");
            }
        }
        return null;
    }

    /**
     * Builds a deduplicated set of "accountId;currencyId;balanceType" keys from the given rows,
     * asks the balance service once for all of them, then writes the result into every given row.
     */
    private void updateBalance(int[] selectRows) {
        String key;
        Set<String> keySet = new HashSet<>();
        for (int i : selectRows) {
            DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
            DynamicObject currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", i);
            if (payerAccBank != null && currency != null && org != null) {
                String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                key = payerAccBankId.concat(";").concat(currencyId).concat(";").concat(balanceType);
                keySet.add(key);
            }
        }

        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(keySet.size());
        for (String s : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            // String.split drops trailing empty fields, so a key such as "101;1;" splits into two
            // parts and the balance type is left unset on the bean.
            String[] keys = s.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            if (keys.length == 3)
                bizBean.setBalanceType(keys[2]);
            bizBeanList.add(bizBean);
        }
        // The map starts empty, so when no row qualifies each row is still visited and its balance
        // and time are cleared.
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap(16);
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // A single remote call to the "getRunningBalanceBatch" method of the
            // "balanceModelService" service, passing the request bean as JSON.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            // The untyped result is serialized to JSON and parsed again to turn it into a
            // ModelRequestBean.
            modelRequestBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // Beans that are null or lack an account or currency id are dropped. The map key
                // leaves out the balance type, so when two returned beans share account and
                // currency the later one (v2) wins.
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream().filter((d) -> {
                    return d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId());
                }).collect(Collectors.toMap((e) -> e.getAccountId() + ";" + e.getCurrencyId(), (e) -> e, (v1, v2) -> v2));
            }
        }
        for (int i : selectRows) {
            updateBalance(i, bizBalanceModelBeanMap);
        }
    }

    /**
     * Always writes both fields, so a row with no account, no row currency or no matching result
     * gets null balance and time, replacing earlier values.
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap) {
        DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
        BigDecimal balance = null;
        Date accountBankLastModifyTime = null;
        if (payerAccBank != null && currency != null && bizBalanceModelBeanMap != null) {
            // Builds the key in the same "accountId;currencyId" form as the map, e.g. account 101
            // and currency 1 give "101;1".
            BizBalanceModelBean bizBalanceModelBean = bizBalanceModelBeanMap.get(payerAccBank.getLong("id") + ";" + currency.getLong("id"));
            if (bizBalanceModelBean != null) {
                balance = bizBalanceModelBean.getAmount();
                accountBankLastModifyTime = bizBalanceModelBean.getLastTime();
            }
        }
        this.getModel().setValue("e_balance", balance, i);
        this.getModel().setValue("e_lastmodifytime", accountBankLastModifyTime, i);
    }

    /**
     * Rebuilds the payer-account picker's filters each time it opens, or cancels it when
     * prerequisites or permission are missing.
     */
    private void setPayerAccBankListener() {
        final BasedataEdit payerAccBankBillEdit = (BasedataEdit) this.getControl("e_payeraccbank");
        final IDataModel model = this.getModel();
        payerAccBankBillEdit.addBeforeF7SelectListener((evt) -> {
            final DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
            // The F7 event carries no row, so the entry's current row index is used to read that
            // row's org and settlement type.
            int index = model.getEntryCurrentRowIndex("cas_transferapply_entry");
            final DynamicObject payOrg = (DynamicObject) model.getValue("e_payorg", index);
            final DynamicObject settleMentType = (DynamicObject) model.getValue("e_settlementtype", index);
            // The paying org, header currency and settlement type must all be set before an
            // account can be picked.
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(payCurrency) || EmptyUtil.isEmpty(settleMentType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、付款币别、结算方式。",
                        "TransferEntryEdit_0", "fi-cas-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Checks the current user's permission on "am_accountbank" for the paying org within
            // this form's app. Without it the picker is cancelled with a message naming the org.
            boolean isView = PermissionHelper.checkCurrentUserPermission(this.getView().getFormShowParameter().getAppId(), payOrg.getLong("id"), "am_accountbank", "47150e89000000ac");
            if (!isView) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的银行账户查询权限。", "TransferEntryEdit_7", "fi-cas-formplugin"), payOrg.getString("name")));
                evt.setCancel(true);
                return;
            }
            QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payOrg.getPkValue());
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // Accounts whose status is closed or frozen are excluded from the list.
            QFilter qFilter = new QFilter("acctstatus", "not in",
                    new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});

            DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
            if (currency != null) {
                // Restricts the list to accounts whose currency entries include the header
                // currency.
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }

            // 排除虚拟账户
            qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());

            // Both filters are appended to the list's existing filters, whereas the
            // settlement-type picker replaces its filter with setFilter.
            parameter.getListFilterParameter().getQFilters().add(usableAccountFilter);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    private void setSettleentTypeListener() {
        final BasedataEdit settlementTypeEdit = (BasedataEdit) this.getControl("e_settlementtype");
        // Each time the settlement-type picker opens, it hides the MONEY and VIRTUAL settlement
        // types.
        settlementTypeEdit.addBeforeF7SelectListener((evt) -> {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("settlementtype", "not in", Arrays.asList(SettleMentTypeEnum.MONEY.getValue(), SettleMentTypeEnum.VIRTUAL.getValue()));
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }


    /**
     * For an account with the bank-enterprise interface enabled, returns the newest "modifytime"
     * in "bei_bankbalance" for that account and currency, or null when there is none. Otherwise,
     * including when the account cannot be loaded, returns the current time.
     */
    public static Date getAccountBankLastModifyTime(Long acctBankID, Long currencyID) {
        DynamicObject acctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankID, "bd_accountbanks");
        if (acctBank != null && acctBank.getBoolean("issetbankinterface")) {
            QFilter[] filters = new QFilter[]{new QFilter("accountbank", "=", acctBankID), new QFilter("currency", "=", currencyID)};
            // Sorting by modifytime descending with a limit of one fetches only the latest balance
            // record.
            DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire", "bei_bankbalance", "amount,bizdate,modifytime", filters, "modifytime desc", 1);
            if (balanceInquires.isEmpty()) {
                return null;
            }
            return balanceInquires.get(0).getDate("modifytime");
        }
        return new Date();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // Ignores header clicks (row index -1) and every column except the pay bill number.
        if (rowIndex > -1 && StringUtils.equals(key, "e_paybillno")) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("cas_transferapply_entry", rowIndex);
            String e_billno = entryRowEntity.getString("e_paybillno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            // Looks up the pay bill by its bill number. With no match nothing opens, and with
            // several matches the first loaded one is shown.
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{billno});
            if (ids.length == 0) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_paybill");
            showParameter.setPkId(ids[0].getPkValue());
            // Opens the pay bill in a new main tab rather than a modal dialog.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    /**
     * 设置付款渠道默认值
     *
     * @param payerAcctBank
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, int rowIndex) {
        // Replaces the combo items and writes the chosen default channel into the given row.
        String defChannel = getPaymentChannelValue((ComboEdit) this.getControl("e_paymentchannel"), payerAcctBank, rowIndex);
        getModel().setValue("e_paymentchannel", defChannel, rowIndex);
    }

    /**
     * Always offers three channels: counter, online bank and bank-enterprise interface. The
     * default follows the priority BEI over online bank over counter because the later check
     * overwrites the earlier one. For example, an account with both "isopenbank" and
     * "issetbankinterface" true gets BEI, and one with neither gets counter.
     */
    public static String getPaymentChannelValue(ComboEdit paymentChannel, DynamicObject payerAcctBank, int rowIndex) {
        // 付款渠道的值
        List<ComboItem> comboItems = new ArrayList<>();

        // 默认银行柜台
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "TransferEntryEdit_4", "fi-cas-formplugin")));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);

        // 网银
        ComboItem item = new ComboItem();
        item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
        item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.ONLINEBANK.getName(), "TransferEntryEdit_5", "fi-cas-formplugin")));
        comboItems.add(item);

        // 银企接口
        ComboItem itemBei = new ComboItem();
        itemBei.setValue(PaymentChannelEnum.BEI.getValue());
        itemBei.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "TransferEntryEdit_6", "fi-cas-formplugin")));
        comboItems.add(itemBei);

        // 默认值
        if (payerAcctBank.getBoolean("isopenbank")) {
            selectedItem = item;
        }
        if (payerAcctBank.getBoolean("issetbankinterface")) {
            selectedItem = itemBei;
        }

        // 设置付款渠道下拉项
        paymentChannel.setComboItems(comboItems);
        return selectedItem.getValue();
    }
}
