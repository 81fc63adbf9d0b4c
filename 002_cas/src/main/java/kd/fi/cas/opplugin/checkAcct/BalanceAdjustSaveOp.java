/*
 * Recomputes a balance adjustment table whenever it is saved. For each table it clears the auditor
 * and audit date and reads the journal and statement balances. It then rebuilds the statement and
 * journal entries through BalanceAdjustHelper.adJustAmount, using unreached-row filters and
 * already-checked ids, and recomputes the differences with setDiffAndBankCg. Reasons typed on the
 * entries are kept in maps keyed by bill id before each rebuild and written back afterwards. The
 * billstatus variable chooses between the period 0 filter and date-checked filters. When the
 * directsubmit variable is set, draft tables up to the table's date are deleted through the delete
 * operation.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.validator.BalanceAdjustValidator;

/**
 * 余额调节表修改，要对修改后的银行对账单、日记账进行余额调节计算
 */
public class BalanceAdjustSaveOp extends AbstractOperationServicePlugIn{
    /**
     * 加载余额调节表及其分录的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every header property and both entry collections with their fields, so
        // adJustAmount and the reason maps below work on a complete table.
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("bank_entry");
        fields.add("enter_entry");
        fields.addAll(EntityPropertyHelper.getPropertys("cas_balanceadjust"));
        fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "bank_entry"));
        fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "enter_entry"));
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BalanceAdjustValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject infos[] = e.getDataEntities();
        
        // Collects pks for the directsubmit delete. It is cleared after each delete, so one
        // table's pks are not sent again for the next table.
        List<Object> ids = new ArrayList<>();
        BalanceCountService balanceService = new BalanceCountService();
        for(int i=0;i < infos.length;i++) {
            DynamicObject info = infos[i];
            DynamicObjectCollection jourEntry = info.getDynamicObjectCollection("enter_entry");
            DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bank_entry");
            // 清空审核人、审核时间
            info.set("auditor", null);
            info.set("auditdate", null);
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("bankaccount");
            DynamicObject currency = info.getDynamicObject("currency");
            // The table's own bizdate is used as endDate, and the balances are read at
            // getBeforeDate of it.
            Date endDate = info.getDate("bizdate");
            DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
            //开始会计期间
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            //当前会计期间
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
            //日记账余额、对账单余额
            Date date = DateUtils.getBeforeDate(endDate, new Date());//默认取昨天
            // In billstatus mode the flag is set to 0 on the loaded object. The date and
            // initialization checks below run only without billstatus.
            if(getOption().getVariables().containsKey("billstatus")) {//生成暂存
                initObj.set("isfinishinit","0");//未完成出纳/资金结算初始化
            }
            BigDecimal journalbalamt = balanceService.getJournalBalanceByAccount(accountBank.getLong("id"), currency.getLong("id"), date);
            BigDecimal statmntbalamt = balanceService.getStatmBalance(org.getLong("id"),accountBank.getLong("id"), currency.getLong("id"), date);
            //账户期初
            QFilter noInitFilter = new QFilter("period", "=", 0);
            QFilter procFilters = new QFilter("accountbank", "=", accountBank.getPkValue()).and(new QFilter("currency", "=", currency.getPkValue())).and(new QFilter("ischeck", "=", "0")).and(new QFilter("isvalid", "=", "1"));
            QFilter noReachFilter = procFilters.copy().and(noInitFilter);
            QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
            date = endDate;
            DynamicObject period = null;
            if(!getOption().getVariables().containsKey("billstatus")) {//非生成暂存，保存时的调节表
                date = DateUtils.getBeforeDate(endDate, new Date());//默认取昨天
                //生成：只能生成当前会计期间内的对账调节表，不允许生成以前会计期间的对账调节表。
                //校验 组织启用期间的截始日期 <= 期末日期 <= 当前会计期间的结束日期
                if (!initObj.getBoolean("isfinishinit")) {
                    // Nothing in this method catches this exception, so one failed table stops the
                    // whole save.
                    throw new KDBizException(ResManager.loadKDString("组织未结束出纳/资金结算初始化，不允许生成余额调节表！", "BalanceadjustValidator_2", "fi-cas-business"));
                }
                
                Date currentEndDate = currentperiod.getDate("enddate");
                Date startDate = startperiod.getDate("begindate");

                if (date.before(startDate))
                    throw new KDBizException(ResManager.loadKDString("结束日期小于组织启用期间的开始日期！", "BalanceadjustValidator_1", "fi-cas-business"));
                    
                if (date.after(currentEndDate)) {
                    period = currentperiod;
                }else{
                    period = PeriodHelper.getPeriodByDate(org.getLong("id"),date);
                }
                //小等于截至日期
                noReachFilter =procFilters.copy().and(new QFilter("bizDate", "<=", date));
                journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", "<=", date));
                
            }
            // Both lists are fetched for endDate, not date. A non-empty list becomes an id filter
            // for a second adJustAmount call with true.
            List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankstatement");
            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankjournal");
            QFilter noReachFilterOther = null;
            QFilter journalNoReachFilterOther = null;
            if(stateIds.size()>0){
                List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
                stateIds.forEach(stateId -> stateIdsNew.add(Long.parseLong(stateId)));
                noReachFilterOther = new QFilter("id","in",stateIdsNew);
            }
            if(journalIds.size()>0){
                List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
                journalIds.forEach(journalId -> journalIdsNew.add(Long.parseLong(journalId)));
                journalNoReachFilterOther = new QFilter("id","in",journalIdsNew);
            }
            
            //临时处理方式，将字段信息保存，构建新map 丢弃单据体 重新加入单据体是，再赋值信息
            Map<Object, String> reasonMap = jourEntry.stream().collect(Collectors.toMap(dyn -> dyn.get("billid"), dyn -> dyn.getString("enter_reason"), (first, second) -> first));
            
            // Statement rows with isbank 1 are applied against the journal balance; the
            // checked-row call works on the same info object.
            info = BalanceAdjustHelper.adJustAmount(info,journalbalamt,"cas_bankstatement",new QFilter[]{noReachFilter,new QFilter("isbank","=","1")}, false);
            if(noReachFilterOther!=null){
                BalanceAdjustHelper.adJustAmount(info,journalbalamt, "cas_bankstatement",new QFilter[]{noReachFilterOther,new QFilter("isbank","=","1")}, true);
            }
            // The journal entry reasons are written back right after the statement pass, before
            // the journal pass runs.
            DynamicObjectCollection jourTempEntry = info.getDynamicObjectCollection("enter_entry");
            for(DynamicObject jourTemp:jourTempEntry){
                jourTemp.set("enter_reason", reasonMap.get(jourTemp.get("billid")));
            }
            
            // Bank entry reasons are keyed by bankbillid, taken from the collection read before
            // any pass. The first value wins on duplicates.
            reasonMap = bankEntry.stream().collect(Collectors.toMap(dyn -> dyn.get("bankbillid"), dyn -> dyn.getString("bank_reason"), (first, second) -> first));
            
            // Journal rows are applied against the statement balance, in the same way as the
            // statement pass.
            info = BalanceAdjustHelper.adJustAmount(info,statmntbalamt,"cas_bankjournal",new QFilter[]{journalNoReachFilter}, false);
            if(journalNoReachFilterOther!=null){
                BalanceAdjustHelper.adJustAmount(info,statmntbalamt, "cas_bankjournal",new QFilter[]{journalNoReachFilterOther}, true);
            }
            
            DynamicObjectCollection bankTempEntry = info.getDynamicObjectCollection("bank_entry");
            for(DynamicObject bankTemp:bankTempEntry){
                bankTemp.set("bank_reason", reasonMap.get(bankTemp.get("bankbillid")));
            }
            
            // Runs after both passes and both reason restores.
            BalanceAdjustHelper.setDiffAndBankCg(info);
            
            // The directsubmit variable must be present and non-empty according to
            // CasHelper.isEmpty.
            if(getOption().containsVariable("directsubmit") && !CasHelper.isEmpty(getOption().getVariableValue("directsubmit"))){//直接提交
                QFilter filter = new QFilter("org", "=", org.getPkValue());
                filter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                filter.and(new QFilter("currency", "=", currency.getPkValue()));
                // Only an upper bound applies here: every draft table of this org, account and
                // currency up to endDate's day is selected.
                filter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
                filter.and("billstatus","=",BillStatusEnum.SAVE.getValue());
                DynamicObject balances[] = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus", new QFilter[]{filter});
                if (balances != null && balances.length > 0) {
                    for (DynamicObject balance : balances) {
                        ids.add(balance.getPkValue());
                    }
                    // Runs the delete operation of cas_balanceadjust for these ids with a new
                    // default OperateOption.
                    OperateServiceHelper.execOperate("delete", "cas_balanceadjust", ids.toArray(), OperateOption.create());
                    ids.clear();
                }
            }
        }

    }
}
