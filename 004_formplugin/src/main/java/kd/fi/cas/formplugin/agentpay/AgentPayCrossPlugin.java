/*
 * Form plugin that keeps a payment bill's cross-border fields consistent with each other and
 * restricts what can be picked in four base-data selectors. propertyChanged routes each edited
 * field to a handler: a payer bank fills the pay country and a default cross-border transaction
 * type, a country change recomputes the cross-border flag, and a currency change clears the entry
 * rows' transaction type. registerListener attaches the before-selection filters once. Every
 * handler reads and writes the same bill model through getValue/setValue, so one handler's output
 * becomes another's input.
 */
package kd.fi.cas.formplugin.agentpay;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CountryHelper;

/**
 * 代付款单跨境补充信息
 */
public class AgentPayCrossPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first, then the selector filters are attached to this
        // form's controls.
        super.registerListener(e);
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change record is read, so every handler assumes a single value changed.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it skips the case where both sides are the same
        // object, such as null replaced by null.
        if (newValue == oldValue) { // 值一样时不需要处理
            return;
        }
        switch (key) {
            case "payerbank":
                payerBankChanged(newValue);
                break;
            case "feeactbank":
                feeActBankF7Changed(newValue);
                break;
            case "paycountry":
            case "reccountry":
                countryChanged(newValue);
                // countryChanged sets the flag from the changed country alone, and
                // setCrossPayValue then overwrites it with the result for the pay country and
                // every entry row's receiving country together.
                setCrossPayValue();
                break;
            case "currency":
            case "dpcurrency":
                // A transaction type's validity depends on the payee and payer currencies, so
                // every row's choice is cleared when either currency changes.
                clearEntryField("transtype");
                break;
            case "iscrosspay":
                // When the cross-border flag changes, the default type is looked up again for the
                // current payer bank; defaultCrossTranType returns early unless the flag is now
                // true.
                defaultCrossTranType(this.getDynamicObject("payerbank"));
                break;
            default:
                break;
        }
    }

    //设置是否跨境字段的值
    private void setCrossPayValue() {
        // The flag is made editable again before it is recomputed. The && binds tighter than ||,
        // so a missing pay country can still yield true through the entry rows.
        getView().setEnable(Boolean.TRUE, new String[]{ "iscrosspay" });
        Boolean isCross = false;
        DynamicObject payCountry = this.getDynamicObject("paycountry");
        // 付款国家不为空且不是中国,或收款国家不是中国，则是否跨境为是
        if (payCountry != null && !CountryHelper.isChina(payCountry) || isRecCountryCross()) {
            isCross = true;
        }
        //设置单据头上是否跨境字段的值
        setValue("iscrosspay", isCross);
    }

    /**
     * 根据分录里收款国家字段判断是否跨境
     */
    private Boolean isRecCountryCross() {
        Boolean isCross = Boolean.FALSE;
        // Scans the entry rows and stops at the first one whose receiving country is set and not
        // China. Rows with no country, and an empty or null entry, leave the result false.
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        if (entrys != null && entrys.size() > 0) {
            for (DynamicObject row : entrys) {
                DynamicObject recCountry = row.getDynamicObject("reccountry");
                if (recCountry != null && !CountryHelper.isChina(recCountry)) {
                    isCross = Boolean.TRUE;
                    break;
                }
            }
        }
        return isCross;
    }

    private void countryChanged(Object newValue) {
        // The flag is enabled in every branch, so the user can override the derived value.
        getView().setEnable(Boolean.valueOf(true), new String[]{ "iscrosspay" });
        if (newValue == null) {
            return;
        }
        DynamicObject country = (DynamicObject) newValue;
        if (CountryHelper.isChina(country)) {
            this.setValue("iscrosspay", "0");
            getView().setEnable(Boolean.valueOf(true), new String[]{ "iscrosspay" });
        } else {
            this.setValue("iscrosspay", "1");
            getView().setEnable(Boolean.valueOf(true), new String[]{ "iscrosspay" });
        }
    }

    private void payerBankChanged(Object newValue) {
        // The type, the pay country and every row's transaction type are cleared before the null
        // check, so clearing the bank also clears all of them.
        this.setValue("crosstrantype", null);
        this.setValue("paycountry", null);
        this.clearEntryField("transtype");
        if (newValue == null) {
            return;
        }
        // With a new bank, the pay country is copied from the bank's own country, and then a
        // default cross-border type is sought.
        DynamicObject payerBank = (DynamicObject) newValue;
        // 带出付款国家
        this.setValue("paycountry", payerBank.getDynamicObject("country"));
        // 带出默认付款业务类型
        defaultCrossTranType(payerBank);
    }

    /**
     * 触发条件：1.是否跨境为是时，付款银行改变时 2.是否跨境改为是时
     * 功能：根据bankCategory找出跨境业务类型是默认且启用的数据，如果找到则自带带出;如果没找到不处理
     *
     * @param payerBank 付款银行
     */
    private void defaultCrossTranType(DynamicObject payerBank) {
        // The lookup runs only when the bill is marked cross-border and the bank has a bank
        // category; otherwise the current type is kept.
        Boolean isCrossPay = (Boolean)this.getValue("iscrosspay");
        if (!isCrossPay) {
            return;
        }
        if (payerBank == null) {
            return;
        }
        DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
        if (bankCate == null) {
            return;
        }
        // The three filters are combined with AND, so only enabled, default types of exactly this
        // bank category are returned.
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter dFilter = new QFilter("isdefault", "=", "1");
        QFilter bcFilter = new QFilter("bankcate", "=", bankCate.getPkValue());
        // If several types qualify, the first one returned is used. If none qualify, the field
        // keeps the null set by payerBankChanged.
        DynamicObject[] crosstrantypes = BusinessDataServiceHelper.load("bei_crosstrantype",
                "id", new QFilter[]{ eFilter, dFilter, bcFilter });
        if (crosstrantypes != null && crosstrantypes.length > 0) {
            // 赋跨境业务类型默认值
            this.setValue("crosstrantype", crosstrantypes[0].getPkValue());
        }
    }

    /**
     * Selecting a fee account fills the fee currency with the account's default currency. Clearing
     * the account leaves both the fee currency and its enabled state as they were.
     */
    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        if (feeActBank == null) {
            return;
        }
        Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");
        this.setValue("feecurrency", defaultCurrencyId);

        // The fee currency can be edited only when the account allows multiple currencies;
        // otherwise it stays fixed at the default.
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        this.getView().setEnable(isCurrencyEditable, new String[]{ "feecurrency" });
    }

    /**
     * Each method only attaches a lambda, so the filters are evaluated when the user opens a
     * selector and use the values on the bill at that moment.
     */
    private void initF7() {
        fillTransType();
        fillCrossTranType();
        fillFeeCurrency();
        fillFeeActBank();
    }

    /**
     * 网银手续费账户 添加自定义F7过滤
     */
    private void fillFeeActBank() {
        BasedataEdit feeActBank = this.getControl("feeactbank");
        feeActBank.addBeforeF7SelectListener(evt -> {
            // 过滤当前单据组织
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Org isolation is turned off so the list is limited only by the helper's
            // usable-account filters for the bill's org, not by the default org scoping.
            showParameter.setIsolationOrg(false);
            DynamicObject org = this.getDynamicObject("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人",
                        "AgentPayCrossPlugin_0", "fi-cas-formplugin"));
                return;
            }
            // Opening the selector is cancelled with a tip when no org is chosen, because the
            // account filter is keyed on the org's id.
            QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) org.getPkValue());
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
        });
    }

    /**
     * 手续费计算币别 添加自定义F7过滤
     */
    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = this.getControl("feecurrency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Without a fee account, any enabled currency is offered. With one, the list is
            // narrowed to the currencies linked to that account.
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject feeActBank = (DynamicObject) this.getModel().getValue("feeactbank");
            if (feeActBank != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long) feeActBank.getPkValue());
                //获取所有跟手续费账户关联币别
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 付款单补充信息的跨境业务类型 添加自定义F7过滤
     */
    private void fillCrossTranType() {
        BasedataEdit crosstrantypeF7 = this.getControl("crosstrantype");
        crosstrantypeF7.addBeforeF7SelectListener(evt -> {
            // Both guards cancel the selector with a tip, because the list is filtered by the
            // payer bank's category.
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行账户",
                        "AgentPayCrossPlugin_1", "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户",
                        "AgentPayCrossPlugin_2", "fi-cas-formplugin"));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Unlike the default lookup, this list shows every type of the category and does not
            // require enabled or default.
            QFilter qFilter = new QFilter("bankcate", "=", bankCate.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 付款单补充信息的业务类型 添加自定义F7过滤
     */
    private void fillTransType() {
        BasedataEdit transtypeF7 = this.getControl("transtype");
        transtypeF7.addBeforeF7SelectListener(evt -> {
            // Payer bank, bank category, payee currency and payer currency must all be present;
            // each missing one cancels the selector with its own tip.
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行账户",
                        "AgentPayCrossPlugin_1", "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户",
                        "AgentPayCrossPlugin_2", "fi-cas-formplugin"));
                return;
            }
            DynamicObject currency = this.getDynamicObject("currency");
            if (currency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择收款币别",
                        "AgentPayCrossPlugin_3", "fi-cas-formplugin"));
                return;
            }
            DynamicObject dpCurrency = this.getDynamicObject("dpcurrency");
            if (dpCurrency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款币别",
                        "AgentPayCrossPlugin_4", "fi-cas-formplugin"));
                return;
            }
            Long bankCateId = (Long) bankCate.getPkValue();
            Long currencyId = (Long) currency.getPkValue();
            Long dpCurrencyId = (Long) dpCurrency.getPkValue();
            QFilter eFilter = new QFilter("enable", "=", "1");
            Set<Long> pks = new HashSet<>();
            // All enabled transaction types are loaded and matched in memory against their
            // multi-select bank category and currency lists, and the matching ids form the list
            // filter.
            DynamicObject[] transtypes = BusinessDataServiceHelper.load("bei_transtype", "id,bankcategory,currency",
                    new QFilter[]{ eFilter });
            for (DynamicObject transtype : transtypes) {
                DynamicObjectCollection bankcategorys = transtype.getDynamicObjectCollection("bankcategory");
                DynamicObjectCollection currencys = transtype.getDynamicObjectCollection("currency");
                // Each flag starts true, so an empty category list matches any bank and an empty
                // currency list matches any currency.
                Boolean isBankCMatch = Boolean.TRUE;
                Boolean isCurMatch = Boolean.TRUE;
                Boolean isDpCurMatch = Boolean.TRUE;
                // 设置条件，业务类型的银行要和付款银行对应的类别匹配
                if (bankcategorys != null && bankcategorys.size() > 0) {
                    isBankCMatch = Boolean.FALSE;
                    for (DynamicObject bankcategory : bankcategorys) {
                        Long bankcategoryId = bankcategory.getLong("fbasedataid_id");
                        if (bankCateId.longValue() == bankcategoryId.longValue()) {
                            isBankCMatch = Boolean.TRUE;
                            break;
                        }
                    }
                }
                // 业务类型中的币别和收款币别或付款币别匹配
                if (currencys != null && currencys.size() > 0) {
                    // The loop stops at the first currency equal to either bill currency, so at
                    // most one of the two flags becomes true. Example: payee currency 1, payer
                    // currency 2, type currencies {3, 2}: 3 matches neither, 2 sets the payer flag
                    // and the type is kept.
                    isCurMatch = Boolean.FALSE;
                    isDpCurMatch = Boolean.FALSE;
                    for (DynamicObject c : currencys) {
                        Long cId = c.getLong("fbasedataid_id");
                        if (currencyId.longValue() == cId.longValue()) {
                            isCurMatch = Boolean.TRUE;
                            break;
                        }
                        if (dpCurrencyId.longValue() == cId.longValue()) {
                            isDpCurMatch = Boolean.TRUE;
                            break;
                        }
                    }
                }
                // Example: bank category 10 and type categories {10, 11} give a bank match, which
                // together with the currency match above adds the type's id.
                if (isBankCMatch && (isCurMatch || isDpCurMatch)) {
                    pks.add(transtype.getLong("id"));
                }
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The list is restricted to the collected ids; if no type matched, the set passed to
            // the filter is empty.
            QFilter qFilter = new QFilter("id", "in", pks);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Sets the given field to null on each row of the entry entity, by row index.
     */
    private void clearEntryField(String key) {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < coll.size(); i++) {
            this.setValue(key, null, i);
        }
    }

}
