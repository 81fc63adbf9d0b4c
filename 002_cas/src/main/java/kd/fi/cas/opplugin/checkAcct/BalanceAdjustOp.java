/*
 * Generates one balance adjustment table (cas_balanceadjust) for each bank-statement entity of the
 * operation that passes isCreateAdjustBalance and gets its lock. Only entities that did not fail
 * are passed on to the rest of the operation. For each entity it locks on org, bank account and
 * currency and opens its own transaction. It then rejects the run when a non-draft table already
 * exists on the target day, reads the journal and statement balances, and lets BalanceAdjustHelper
 * fill the new table from unreached and already-checked statement and journal rows. The billstatus
 * operation variable chooses the mode: without it, the date, period and initialization are checked
 * and rows are limited to the date; with it, only rows with period 0 are used and opening amounts
 * are added to the balances. Drafts of the same day are deleted just before the new table is
 * saved.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.checkAcct.BalanceadjustValidator;

/**
 * 银行对账单生成余额调节表
 */
public class BalanceAdjustOp extends AbstractOperationServicePlugIn {

    /**
     * Prefix of the distributed lock key: with org 1, account 2 and currency 3 the key is
     * __CAS_BALANCEADJUST_DLOCK_1_2_3, so runs for the same org, account and currency wait on each
     * other while other combinations run side by side.
     */
    private final static String LOCK_PREFIX = "__CAS_BALANCEADJUST_DLOCK_";

    private static final Log logger = LogFactory.getLog(BalanceAdjustOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BalanceadjustValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject infos[] = e.getDataEntities();
        // One service instance serves every entity of the loop for both balance reads.
        BalanceCountService balanceService = new BalanceCountService() ;
        // The entities whose generation did not fail; the operation goes on with these only.
        List<DynamicObject> done = new ArrayList<>(Arrays.asList(infos));
        for (int i = 0; i < infos.length; i++) {
            DynamicObject info = infos[i];

            // An entity that fails this check gets no table and no error. Because it is never
            // removed from done, it still goes on with the operation.
            if(isCreateAdjustBalance(info)){
                DynamicObject org = info.getDynamicObject("org");
                DynamicObject accountBank = info.getDynamicObject("accountbank");
                DynamicObject currency = info.getDynamicObject("currency");

                String key = LOCK_PREFIX+org.getPkValue()+ "_" + accountBank.getPkValue()+ "_" + currency.getPkValue();
                DLock dl =  DLock.create(key);
                // Waits for the lock with the limit 3000 passed to tryLock. If the lock is not
                // obtained, the entity is skipped with no error recorded and stays in done.
                boolean locked = dl.tryLock(3000);
                if(!locked){
                    continue;
                }

                // The lock is released in this finally only after the try-with-resources has
                // closed the transaction handle, so the entity's work is finished before another
                // run for the same key can take the lock.
                try{
                    // A separate transaction per entity. Any exception inside, including the
                    // KDBizException checks below, only rolls back this entity's work and is
                    // logged and reported as this entity's error; the loop goes on with the next
                    // entity.
                    try(TXHandle tx = TX.requiresNew()){
                        try{
                            // The table is built from enddate, while isCreateAdjustBalance checked
                            // bizdateend of the same entity.
                            Date endDate = info.getDate("enddate");
                            //调节表：只能生成当前会计期间内的对账调节表。
                            //允许生成月末日期以后的对账调节表，但每月允许覆盖月末日期以前（包括当月）月末日期的对账调节表，不允许覆盖月末及月末以后的日期。
                            DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
                            //开始会计期间
                            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
                            //当前会计期间
                            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
                            // Covers the existing tables of this org, account and currency from
                            // the start period's begin day through endDate's day. The same filter
                            // object is narrowed further down for the draft delete.
                            QFilter filter = new QFilter("org", "=", org.getPkValue());
                            filter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                            filter.and(new QFilter("currency", "=", currency.getPkValue()));
                            filter.and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
                            DynamicObject balances[] = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});
                            // The day the table is saved on: endDate, or without billstatus the day
                            // before today at the latest.
                            Date bizDate = getOption().getVariables().containsKey("billstatus") ? endDate : DateUtils.getBeforeDate(endDate, new Date());
                            if (balances != null && balances.length > 0) {
                                // A non-draft table on that day stops generation. Draft tables are
                                // allowed and that day's are deleted further down, so only one
                                // table per day remains.
                                for (DynamicObject balance : balances) {
                                    //只能存在一条
                                    if (DateUtils.isSameDay(balance.getDate("bizdate"), bizDate) && !BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus")))
                                        throw new KDBizException(ResManager.loadKDString("系统中当日余额调节表已存在非暂存数据，不允许再次生成！", "BalanceadjustValidator_4", "fi-cas-business"));
                                }
                            }
                            /***
                             * 1.未达项扣除：
                             *
                             * 银行日记账：过账会计期间=未过账 & 勾选支票=否 & 是否生效 = 是
                             * 银行对账单：已达标记 <> 已达
                             *
                             * 2.本期已达扣除
                             * 银行日记账：过账会计期间=本期 & 勾选支票=否 & 是否生效 = 是 & 日记账ID <= 截止日期当期
                             * 可以在银行对账 进行余额调节 的单据，均参与余额总和
                             */
                            //日记账余额、对账单余额
                            Date date = DateUtils.getBeforeDate(endDate, new Date());
                            // Both balances are read as of getBeforeDate(endDate, now) in either
                            // mode, even when billstatus makes the table's own date endDate.
                            BigDecimal journalbalamt = balanceService.getJournalBalanceByAccount(accountBank.getLong("id"), currency.getLong("id"), date);
                            BigDecimal statmntbalamt = balanceService.getStatmBalance(org.getLong("id"),accountBank.getLong("id"), currency.getLong("id"), date);
                            //调节金额=日记账调节金额累计（日记账调节计算公式/日记账引入）+银行对账单金额累计（银行对账单调节金额计算公式/银行对账单引入）；
                            //调节表中，余额 = 调节最后一页，调节后日记账余额 （底部区域）
                            //未达项序时簿至日期小于对账单结束日期的数据，未到日期=是
                            //账户期初
                            QFilter noInitFilter = new QFilter("period", "=", 0);
                            // Base conditions shared by every unreached-row filter: this account
                            // and currency, ischeck 0 and isvalid 1. Each derived filter starts
                            // from copy(), which keeps it separate from the base.
                            QFilter procFilters = new QFilter("accountbank", "=", accountBank.getPkValue()).and(new QFilter("currency", "=", currency.getPkValue())).and(new QFilter("ischeck", "=", "0")).and(new QFilter("isvalid", "=", "1"));
                            // Default used in billstatus mode: only rows whose period is 0. Both
                            // filters are replaced below when billstatus is absent.
                            QFilter noReachFilter = procFilters.copy().and(noInitFilter);
                            QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
                            date = endDate;
                            DynamicObject period = null;
                            if(!getOption().getVariables().containsKey("billstatus")) {
                                date = DateUtils.getBeforeDate(endDate, new Date());//默认取昨天
                                //生成：只能生成当前会计期间内的对账调节表，不允许生成以前会计期间的对账调节表。
                                //校验 组织启用期间的截始日期 <= 期末日期 <= 当前会计期间的结束日期
                                if (!initObj.getBoolean("isfinishinit")) {
                                    throw new KDBizException(ResManager.loadKDString("组织未结束出纳/资金结算初始化，不允许生成余额调节表！", "BalanceadjustValidator_2", "fi-cas-business"));
                                }

                                Date currentEndDate = currentperiod.getDate("enddate");
                                Date startDate = startperiod.getDate("begindate");

                                // A date equal to the start period's begin date passes; only an
                                // earlier date fails.
                                if (date.before(startDate))
                                    throw new KDBizException(ResManager.loadKDString("结束日期小于组织启用期间的开始日期！", "BalanceadjustValidator_1", "fi-cas-business"));
                                // A date after the current period's end still gets the current
                                // period. Otherwise the period is looked up by date, and a null
                                // result is looked up again in createBalanceAdjust.
                                if (date.after(currentEndDate)) {
                                    period = currentperiod;
                                }else{
                                    period = PeriodHelper.getPeriodByDate(org.getLong("id"),date);
                                }
                                //小等于截至日期
                                noReachFilter =procFilters.copy().and(new QFilter("bizDate", "<=", date));
                                journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", "<=", date));

                            }
                            /***
                             * 3.以往已达，本期保留（出现在初始化和生成两种状态）
                             * 银行日记账：过账会计期间=本期 & 勾选支票=否 &  是否生效 = 是 & 已达标记=已达 & 收付实现制时间 > 最大的银行对账单日期（未包含初始化）
                             * 银行对账单：过账会计期间=本期 & 已达标记=已达 & 账期 <='每期期末' & 收付实现制时间 > 最大的银行对账单日期
                             *
                             */
                            List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankstatement");
                            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankjournal");
                            QFilter noReachFilterOther = null;
                            QFilter journalNoReachFilterOther = null;
                            // An empty list leaves the filter null, and its adJustAmount call is
                            // skipped. Ids arrive as strings: "101" and "102" become 101L and
                            // 102L. A non-numeric id throws inside the try and fails only this
                            // entity.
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
                            //**** 注意，此处未包含初始化期的的数据
                            //对单子调整获取单据，此对象已修改，调整后对象
                            DynamicObject balAdjust = createBalanceAdjust(org, period, accountBank, currency,date);

                            // In billstatus mode the journal balance becomes the start-period
                            // amount plus the journal balance plus the opening journal amount. For
                            // example, 100 + 500 + 50 gives 650. The statement balance gains the
                            // opening statement amount.
                            if(getOption().getVariables().containsKey("billstatus")){//状态调节表已经保存过
                                BalanceCountService balanceCountService = new BalanceCountService();
                                Map<String, BigDecimal> initBalance = balanceCountService.getInitBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                                BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(startperiod.getLong("id"), accountBank.getLong("id"), org.getLong("id"), currency.getLong("id"));
                                journalbalamt = amountByPeriod.add(journalbalamt).add(initBalance.get("journal"));
                                statmntbalamt = statmntbalamt.add(initBalance.get("statm"));
                            }


                            //调节后银行 余额
                            balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust,journalbalamt,"cas_bankstatement",new QFilter[]{noReachFilter,new QFilter("isbank","=","1")}, false);
                            if(noReachFilterOther!=null){
                                BalanceAdjustHelper.adJustAmount(balAdjust,journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilterOther,new QFilter("isbank","=","1")}, true);
                            }
                            //调节后 日记账 余额(未到期的日记账)
                            balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust,statmntbalamt,"cas_bankjournal",new QFilter[]{journalNoReachFilter}, false);
                            if(journalNoReachFilterOther!=null){
                                BalanceAdjustHelper.adJustAmount(balAdjust,statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilterOther}, true);
                            }
                            // Draft tables are deleted only after both adjustments have run, and
                            // inside the same transaction, so a later failure restores them. The
                            // range filter is narrowed in place to the drafts of the saved day.
                            if(balances!=null&&balances.length>0){
                                //删除暂存的调节表
                                filter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())).and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(date, true))).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)));
                                DeleteServiceHelper.delete("cas_balanceadjust", new QFilter[]{filter});
                            }

                            // Runs last, after both adjustment passes and the delete, just before
                            // the save.
                            BalanceAdjustHelper.setDiffAndBankCg(balAdjust);//计算银行差错
                            SaveServiceHelper.save(new DynamicObject[]{balAdjust});
                        }catch(Exception ext){
                            tx.markRollback();
                            logger.error(ext);
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setMessage(ext.getMessage());
                            errorInfo.setLevel(ErrorLevel.FatalError);
                            errorInfo.setPkValue(info.getPkValue());
                            // One failing entity marks the whole operation result as unsuccessful.
                            // The other entities are still generated and saved in their own
                            // transactions.
                            this.operationResult.setSuccess(false);
                            this.operationResult.addErrorInfo(errorInfo);
                            done.remove(info);
                        }
                    }
                }finally{
                    dl.unlock();
                }

            }
        }
        // Removes only the entities that failed inside the transaction. Skipped ones, with no lock
        // or a failed isCreateAdjustBalance, are still included.
        e.setDataEntities(done.toArray(new DynamicObject[0]));
    }

    /**
     * Builds the new table in memory. When no period was found without billstatus, it is looked up
     * again from date, then from the two DateUtils.getDataFormat forms of date. If none of these
     * finds a period, generation stops.
     */
    private DynamicObject createBalanceAdjust(DynamicObject org, DynamicObject period,DynamicObject account, DynamicObject currency,Date date) {
        // The new table exists only in memory here; the caller saves it after the adjustments.
        DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        balAdjust.set("org", org.getPkValue());
        if(period == null && !getOption().getVariables().containsKey("billstatus")){//期间为空  说明未生初启用/为启用，通过日期无法获取期间，取当天日期也无法获取期间
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
            if(periodByDate == null){
                Date startDate = DateUtils.getDataFormat(date, true);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), startDate);
            }
            if(periodByDate == null){
                Date endDate = DateUtils.getDataFormat(date, false);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), endDate);
            }
            if(periodByDate==null){
                throw new KDBizException(ResManager.loadKDString("请先维护结束日期对应的的会计期间！","BalanceadjustValidator_3", "fi-cas-business"));
            }
            period = periodByDate;
        }
        // A null period, with billstatus given, is stored as 0.
        balAdjust.set("period", period!=null?period.getPkValue():0);
        balAdjust.set("bankaccount", account.getPkValue());
        balAdjust.set("currency", currency.getPkValue());
        balAdjust.set("bizdate", date);
        Map<String, String> variables = getOption().getVariables();
        // 获取单据状态
        String billStatus = variables.get("billstatus");
        // An absent or empty billstatus variable gives a draft (SAVE); any other value is stored
        // as given.
        if(billStatus == null || "".equals(billStatus)){
            billStatus = BillStatusEnum.SAVE.getValue();
        }
        balAdjust.set("billstatus", billStatus);
        // The creator is the current user. A non-numeric user id makes Long.parseLong throw, and
        // the caller's catch then reports the failure for this entity.
        String userID = RequestContext.get().getUserId();
        balAdjust.set("creator", Long.parseLong(userID));
        balAdjust.set("createtime", new Date());
        balAdjust.set("bankaccountnumber",account.getString("bankaccountnumber"));
        //编号
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // getNumber receives the filled object, so every field above is set before the number is
        // drawn.
        String number = codeRuleService.getNumber("cas_balanceadjust", balAdjust, null);
        balAdjust.set("billno", number);

        return balAdjust;
    }


    /**
     * 调节表：只能对当前已为启用状态的组织 且期间年为 启用期间>=期初日期 的组织生成对账调节表。

     * @return 用于判断是否能生成对账调节表
     */
    private Boolean isCreateAdjustBalance(DynamicObject bankVc) {

        DynamicObject org = bankVc.getDynamicObject("org");

        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        // 查询 收付实现日开始参数表 ,获取收付实现制开始日期
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
            "id, recperiod",
            new QFilter[]{ filterRecEdc});
        // With no cas_rec_edc row for the org, no table is generated for this entity.
        if (EmptyUtil.isEmpty(recEdc)){
            return false;
        }

        Date dateEnd = bankVc.getDate("bizdateend");
        DynamicObject startPeriod = recEdc.getDynamicObject("recperiod");
        Date startPeriodBegin = startPeriod.getDate("begindate");
        // A missing bizdateend also means no table.
        if(dateEnd == null){
            return false;
        }

        // The comparison includes the begin date: a bizdateend equal to recperiod's begin date
        // returns true.
        if(dateEnd.compareTo(startPeriodBegin) < 0){
            return false;
        }
        return true;
    }
}
