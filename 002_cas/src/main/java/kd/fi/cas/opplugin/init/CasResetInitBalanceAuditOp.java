/*
 * Audits bills that reset the opening balances of cash and bank accounts for an organization and
 * period. For each bill it marks the org's cash management init record as reset to that period.
 * For each entry it updates the matching journal balance row, or builds a new one if none exists.
 * It records each reset account under an orgId_periodId key, then flags the same accounts as
 * discarded in audited reset bills for the same org and period. All objects are gathered in lists
 * during the loop and saved in batches afterwards, followed by a balance-model log of the audited
 * bills.
 */
package kd.fi.cas.opplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 重置期初余额
 */
public class CasResetInitBalanceAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需要使用的字段
        List<String> keys = e.getFieldKeys();
        // Every field read later through getDynamicObject or getBigDecimal on the bill or its
        // entries is listed here so that it is loaded with the data entities.
        keys.add("creator");
        keys.add("createtime");
        keys.add("org");
        keys.add("resetinitbalperiod");
        keys.add("entryentity.type");
        keys.add("entryentity.cash_accountcash");
        keys.add("entryentity.bank_accountbank");
        keys.add("entryentity.initbalance");
        keys.add("entryentity.currency");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        //要更新的日记账余额列表
        List<DynamicObject> balanceAccount = new ArrayList<>(entities.length);
        //要新增的日记账余额
        List<DynamicObject> saveBalanceAccount = new ArrayList<>(entities.length);
        // 现金管理初始化, 更新重置余额
        List<DynamicObject> initCas = new ArrayList<>(entities.length);
        // 期初调整单
        List<DynamicObject> updateBalanceBills = new ArrayList<>(10);

        // 单据循环
        for (DynamicObject entity : entities) {
            DynamicObject orgDynamic = entity.getDynamicObject("org");
            DynamicObject resetPeriod = entity.getDynamicObject("resetinitbalperiod");
            // The key has the form orgId_periodId, e.g. "100_5", and is the same key discardDate
            // rebuilds from history bills.
            String mapKey = orgDynamic.getLong("id") + "_" + resetPeriod.getLong("id");
            DynamicObjectCollection accounts = entity.getDynamicObjectCollection("entryentity");
            // 本单重置的账户《key:组织id_期间id, value:币别id_类型_账户id》，用于作废历史期初调整单中的明细行
            Map<String, List<String>> addResetInitData = new HashMap<>(10);

            // 现金管理初始化表
            QFilter[] filter = {new QFilter("org", QCP.equals, orgDynamic.getPkValue())};
            // Assumes the org already has a cas_cashmgtinit record, because the result is changed
            // and queued directly.
            DynamicObject casInit = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,resetbalance,resetbalperiod", filter);
            // 更新重置余额
            casInit.set("resetbalance", true);
            casInit.set("resetbalperiod", resetPeriod);
            initCas.add(casInit);

            // 明细单循环
            for (DynamicObject account : accounts) {
                // 更新现金日记账余额
                updateCash(entity, account, balanceAccount, saveBalanceAccount);
                // 更新银行日记账余额
                updateBank(entity, account, balanceAccount, saveBalanceAccount);

                // 记录本单重置的账户
                handleResetData(account, addResetInitData, mapKey);
            }

            // 作废历史期初调整单中相同账户的明细行
            discardDate(entity, addResetInitData, updateBalanceBills);
        }

        // save
        if(updateBalanceBills.size() > 0) {
            SaveServiceHelper.update(updateBalanceBills.toArray(new DynamicObject[0]));
        }
        if (balanceAccount.size() > 0) {
            SaveServiceHelper.update(balanceAccount.toArray(new DynamicObject[0]));
        }
        if(saveBalanceAccount.size() > 0) {
            // New balance rows go through save because they are built in memory; loaded rows go
            // through update.
            SaveServiceHelper.save(saveBalanceAccount.toArray(new DynamicObject[0]));
        }
        if (initCas.size() > 0) {
            SaveServiceHelper.update(initCas.toArray(new DynamicObject[0]));
        }

        //添加日志
        BalanceModelLogHelper.doBalanceModelLog(entities, OperateType.ADD);
    }

    /**
     * 更新现金日记账余额
     * @param entity entity
     * @param account account
     * @param balanceAccount balanceAccount
     * @param saveBalanceAccount saveBalanceAccount
     */
    private void updateCash(DynamicObject entity, DynamicObject account, List<DynamicObject> balanceAccount, List<DynamicObject> saveBalanceAccount) {
        String type = account.getString("type");
        // Entries of any type other than "cash" are left to updateBank.
        if (!"cash".equals(type)) {
            return;
        }
        DynamicObject orgDynamic = entity.getDynamicObject("org");
        DynamicObject resetPeriod = entity.getDynamicObject("resetinitbalperiod");

        DynamicObject currency = account.getDynamicObject("currency");
        // The journal balance row is identified by org, period, cash account, currency and type
        // "1"; createCash writes type "1" too, so a row created here is found on a later reset.
        QFilter qFilter = new QFilter("org", QCP.equals, orgDynamic.getPkValue())
                .and(new QFilter("period", QCP.equals, resetPeriod.getPkValue()));
        DynamicObject cash = account.getDynamicObject("cash_accountcash");
        qFilter.and(new QFilter("accountcash", QCP.equals, cash.getPkValue()));
        qFilter.and(new QFilter("currency", QCP.equals, currency.getPkValue()));
        qFilter.and(new QFilter("type", QCP.equals, "1"));
        DynamicObject cashDynamicObject = BusinessDataServiceHelper.loadSingle("cas_journalbalance"
                , "id, accountbank, accountcash, monthstart,monthdebit, monthcredit, monthbalance"
                , new QFilter[]{qFilter});
        // An existing row keeps its debit and credit totals for the month; only its opening amount
        // changes, and the closing balance is recomputed from it.
        if (EmptyUtil.isNoEmpty(cashDynamicObject)) {
            BigDecimal monthStart = account.getBigDecimal("initbalance");
            BigDecimal monthDebit = cashDynamicObject.getBigDecimal("monthdebit");
            BigDecimal monthCredit = cashDynamicObject.getBigDecimal("monthcredit");
            cashDynamicObject.set("monthstart", monthStart);
            // For example, initbalance 1000, monthdebit 300 and monthcredit 200 give monthbalance
            // 1000 + 300 - 200 = 1100.
            cashDynamicObject.set("monthbalance", monthStart.add(monthDebit).subtract(monthCredit));
            balanceAccount.add(cashDynamicObject);
        } else {
            // No row exists for this account, currency and period, so a new row starts from the
            // entry's balance with zero movement.
            saveBalanceAccount.add(createCash(entity, account));
        }
    }

    /**
     * 更新银行日记账余额
     * @param entity entity
     * @param account account
     * @param balanceAccount balanceAccount
     * @param saveBalanceAccount saveBalanceAccount
     */
    private void updateBank(DynamicObject entity, DynamicObject account, List<DynamicObject> balanceAccount, List<DynamicObject> saveBalanceAccount) {
        String type = account.getString("type");
        if (!"bank".equals(type)) {
            return;
        }
        DynamicObject orgDynamic = entity.getDynamicObject("org");
        DynamicObject resetPeriod = entity.getDynamicObject("resetinitbalperiod");

        // Same as updateCash, but the row is matched on the bank account and type "2", which
        // createBank also writes.
        DynamicObject currency = account.getDynamicObject("currency");
        QFilter qFilter = new QFilter("org", QCP.equals, orgDynamic.getPkValue())
                .and(new QFilter("period", QCP.equals, resetPeriod.getPkValue()));
        DynamicObject bank = account.getDynamicObject("bank_accountbank");
        qFilter.and(new QFilter("accountbank", QCP.equals, bank.getPkValue()));
        qFilter.and(new QFilter("currency", QCP.equals, currency.getPkValue()));
        qFilter.and(new QFilter("type", QCP.equals, "2"));
        DynamicObject bankDynamicObject = BusinessDataServiceHelper.loadSingle("cas_journalbalance"
                , "id, accountbank, accountcash, monthstart,monthdebit, monthcredit, monthbalance"
                , new QFilter[]{qFilter});
        // 更新银行日记账已存在
        if (EmptyUtil.isNoEmpty(bankDynamicObject)) {
            BigDecimal monthStart = account.getBigDecimal("initbalance");
            BigDecimal monthDebit = bankDynamicObject.getBigDecimal("monthdebit");
            BigDecimal monthCredit = bankDynamicObject.getBigDecimal("monthcredit");
            bankDynamicObject.set("monthstart", monthStart);
            // The same sum as the cash case: for example, initbalance 500, monthdebit 0 and
            // monthcredit 120 give monthbalance 380.
            bankDynamicObject.set("monthbalance", monthStart.add(monthDebit).subtract(monthCredit));
            balanceAccount.add(bankDynamicObject);
        } else {
            saveBalanceAccount.add(createBank(entity, account));
        }
    }

    /**
     * 新建现金日记账余额
     *
     * @param entity
     * @param entryCash
     * @return
     */
    private DynamicObject createCash(DynamicObject entity, DynamicObject entryCash) {
        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        // Type "1" is the value updateCash filters on.
        DynamicObjectHelper.setValue(journalBalance, "type", "1");
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);
        DynamicObjectHelper.setValue(journalBalance, "creator", entity.getDynamicObject("creator"));
        DynamicObjectHelper.setValue(journalBalance, "createtime", entity.getDate("createtime"));

        DynamicObjectHelper.setValue(journalBalance, "org", entity.getDynamicObject("org"));
        DynamicObjectHelper.setValue(journalBalance, "period", entity.getDynamicObject("resetinitbalperiod"));
        // 现金账户
        DynamicObjectHelper.setValue(journalBalance, "accountcash", entryCash.getDynamicObject("cash_accountcash"));
        // 月初结存等于对应现金账户期初金额
        DynamicObjectHelper.setValue(journalBalance, "currency", entryCash.getDynamicObject("currency"));
        // monthstart and monthbalance both take initbalance, so with zero debit and credit a new
        // row closes the month at its opening amount.
        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryCash.getBigDecimal("initbalance"));

        // 保存一些默认数据
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryCash.getBigDecimal("initbalance"));
        // A new cash row gets a year opening of zero, whereas createBank sets its year opening to
        // the entry's balance.
        DynamicObjectHelper.setValue(journalBalance, "yearstart", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }

    /**
     * 新建银行日记账余额
     *
     * @param entity
     * @param entryBank
     * @return
     */
    private DynamicObject createBank(DynamicObject entity, DynamicObject entryBank) {
        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        // Type "2" is the value updateBank filters on.
        DynamicObjectHelper.setValue(journalBalance, "type", "2");
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);
        DynamicObjectHelper.setValue(journalBalance, "creator", entity.getDynamicObject("creator"));
        DynamicObjectHelper.setValue(journalBalance, "createtime", entity.getDate("createtime"));

        DynamicObjectHelper.setValue(journalBalance, "org", entity.getDynamicObject("org"));
        DynamicObjectHelper.setValue(journalBalance, "period", entity.getDynamicObject("resetinitbalperiod"));
        // 银行账户
        DynamicObjectHelper.setValue(journalBalance, "accountbank", entryBank.getDynamicObject("bank_accountbank"));
        // 月初结存等于对应银行账户期初金额
        DynamicObjectHelper.setValue(journalBalance, "currency", entryBank.getDynamicObject("currency"));
        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryBank.getBigDecimal("initbalance"));

        // 保存一些默认数据
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryBank.getBigDecimal("initbalance"));
        // This comes to initbalance itself, so a new bank row starts the year with the reset
        // balance and a matching yearbalance.
        DynamicObjectHelper.setValue(journalBalance, "yearstart", entryBank.getBigDecimal("initbalance").subtract(BigDecimal.ZERO).add(BigDecimal.ZERO));
        DynamicObjectHelper.setValue(journalBalance, "yeardebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearbalance", entryBank.getBigDecimal("initbalance"));
        // openorg is read from the entry's bank account, so that account must be loaded with its
        // openorg reference.
        DynamicObjectHelper.setValue(journalBalance, "openorg", entryBank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));
        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }

    /**
     * 处理需要作废的期初调整单相关数据
     *
     * @param  account
     * @param  addResetInitData
     * @param  mapKey
     */
    private void handleResetData(DynamicObject account, Map<String, List<String>> addResetInitData, String mapKey) {
        String type = account.getString("type");
        DynamicObject currency = account.getDynamicObject("currency");
        // Each entry is encoded as currencyId_type_accountId, e.g. "7_cash_42", and discardDate
        // builds the same string from history entries so the two can be compared as plain strings.
        String mapValue = currency.getLong("id") + "_" + type;

        // Any type other than "cash" takes its account id from bank_accountbank.
        if ("cash".equals(type)) {
            // 现金
            DynamicObject cashObject = account.getDynamicObject("cash_accountcash");
            mapValue = mapValue + "_" + cashObject.getLong("id");
        } else {
            // 银行
            DynamicObject bankObject = account.getDynamicObject("bank_accountbank");
            mapValue = mapValue + "_" + bankObject.getLong("id");
        }

        // 根据mapKey看看存在没有
        List<String> listValue = addResetInitData.get(mapKey);
        // A list is created on the first entry of a given key and reused for the rest, so a bill's
        // entries collect under its single orgId_periodId key.
        if (listValue == null) {
            listValue = new ArrayList<>(64);
            addResetInitData.put(mapKey, listValue);
        }
        listValue.add(mapValue);
    }

    /**
     * 调用作废逻辑，即逻辑删除，更新字段discarded
     *
     * @param entity
     * @param addResetInitData
     * @param updateBalanceBills
     */
    private void discardDate(DynamicObject entity, Map<String, List<String>> addResetInitData, List<DynamicObject> updateBalanceBills) {
        // Only audited reset bills for the same org and period are loaded, so each one's rebuilt
        // key equals the current bill's key.
        QFilter qFilter = new QFilter("org", QCP.in, entity.getDynamicObject("org").getPkValue())
                .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("resetinitbalperiod", QCP.equals, entity.getDynamicObject("resetinitbalperiod").getPkValue()));

        QFilter[] filter = {qFilter};

        DynamicObject[] historyBalanceBills = BusinessDataServiceHelper
                .load("cas_resetinitbalance"
                        , "id, billno, discard,entryentity.cash_accountcash, entryentity.bank_accountbank,org,resetinitbalperiod, entryentity.type, entryentity.currency, entryentity.discarded"
                        , filter
                );

        // These locals are reassigned on every pass of the loop below.
        DynamicObject orgDynamic;
        DynamicObjectCollection accounts;
        DynamicObject resetPeriod;
        for (DynamicObject loaded : historyBalanceBills) {
            // An earlier bill of this batch may already hold this history bill: its copy takes
            // these flags too, so that neither save undoes the other's.
            DynamicObject history = updateBalanceBills.stream().filter(o -> o.getPkValue().equals(loaded.getPkValue())).findFirst().orElse(loaded);
            orgDynamic = history.getDynamicObject("org");
            resetPeriod = history.getDynamicObject("resetinitbalperiod");
            // The key is rebuilt from the history bill in the same orgId_periodId form as in
            // beginOperationTransaction.
            String mapKey = orgDynamic.getLong("id") + "_" + resetPeriod.getLong("id");

            List<String> addNewAccounts = addResetInitData.get(mapKey);
            // History bills whose key has no reset accounts are skipped and are not saved again.
            if (addNewAccounts == null || addNewAccounts.size() == 0) {
                continue;
            }

            accounts = history.getDynamicObjectCollection("entryentity");
            for (DynamicObject account : accounts) {
                String type = account.getString("type");
                DynamicObject currency = account.getDynamicObject("currency");
                // Built the same way as in handleResetData, so a history entry matches only when
                // currency, type and account id all agree.
                String mapValue = currency.getLong("id") + "_" + type;

                if ("cash".equals(type)) {
                    // 现金
                    DynamicObject cashObject = account.getDynamicObject("cash_accountcash");
                    mapValue = mapValue + "_" + cashObject.getLong("id");
                } else {
                    // 银行
                    DynamicObject bankObject = account.getDynamicObject("bank_accountbank");
                    mapValue = mapValue + "_" + bankObject.getLong("id");
                }

                // 账户在本次重置中存在时，设置discarded更新
                if (addNewAccounts.contains(mapValue)) {
                    account.set("discarded", true);
                }
            }

            // Every history bill reaching this point is saved again, once, whether or not any of
            // its entries changed.
            if (history == loaded) {
                // Adding only instances that were freshly loaded keeps each history bill in the
                // update list once, even when several bills in the batch match it.
                updateBalanceBills.add(history);
            }
        }
    }

    /**
     * 银行日记账
     *
     * @param journalRequestBalanceParameter journalRequestBalanceParameter
     * @param orgDynamic orgDynamic
     * @param account account
     * @param resetPeriod resetPeriod
     */
    private void listJournalBalance(List<RequestBalanceParameter> journalRequestBalanceParameter, DynamicObject orgDynamic, DynamicObject account, DynamicObject resetPeriod) {
        String type = account.getString("type");
        if (!"bank".equals(type)) {
            return;
        }
        DynamicObject bankAccount = account.getDynamicObject("bank_accountbank");
        DynamicObject currency = account.getDynamicObject("currency");
        BigDecimal initBalance = account.getBigDecimal("initbalance");
        RequestBalanceParameter br = new RequestBalanceParameter();
        br.setOrgId(orgDynamic.getLong("id"));
        Set<Long> accountIds = new HashSet<>(2);
        accountIds.add(bankAccount.getLong("id"));
        br.setAccountIds(accountIds);
        br.setCurrencyId(currency.getLong("id"));
        br.setBalance(initBalance);
        br.setStartDate(resetPeriod.getDate("begindate"));
        br.setEndDate(resetPeriod.getDate("enddate"));
        br.setYear(resetPeriod.getInt("periodyear"));
        br.setMonth(resetPeriod.getInt("periodnumber"));
        br.setReset(true);
        journalRequestBalanceParameter.add(br);
    }

    /**
     * 现金日记账
     *
     * @param cashRequestBalanceParameter cashRequestBalanceParameter
     * @param orgDynamic orgDynamic
     * @param account account
     * @param resetPeriod resetPeriod
     */
    private void listCashBalance(List<RequestBalanceParameter> cashRequestBalanceParameter, DynamicObject orgDynamic, DynamicObject account, DynamicObject resetPeriod) {
        String type = account.getString("type");
        if (!"cash".equals(type)) {
            return;
        }
        DynamicObject cashAccount = account.getDynamicObject("cash_accountcash");
        DynamicObject currency = account.getDynamicObject("currency");
        BigDecimal initBalance = account.getBigDecimal("initbalance");
        RequestBalanceParameter br = new RequestBalanceParameter();
        br.setOrgId(orgDynamic.getLong("id"));
        Set<Long> accountIds = new HashSet<>(2);
        accountIds.add(cashAccount.getLong("id"));
        br.setAccountIds(accountIds);
        br.setCurrencyId(currency.getLong("id"));
        br.setBalance(initBalance);
        br.setStartDate(resetPeriod.getDate("begindate"));
        br.setEndDate(resetPeriod.getDate("enddate"));
        br.setYear(resetPeriod.getInt("periodyear"));
        br.setMonth(resetPeriod.getInt("periodnumber"));
        br.setReset(true);
        cashRequestBalanceParameter.add(br);
    }

}
