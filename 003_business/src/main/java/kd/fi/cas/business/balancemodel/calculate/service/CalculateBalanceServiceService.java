/*
 * Calculates and serves account balances for each balance type. Every calculation entry point
 * loads existing balance rows through the DAO singleton and pairs them with a second map of new or
 * daily or log data. It hands both maps to a calculator that the factory picks by operation name,
 * then calls calculateData. Recalculation runs inside a required transaction: it first resets
 * journals or statements for the organization, and after the calculation it resets again from an
 * optional start date. Balance queries widen the requested dates to month bounds and load balances
 * plus the organization's date ranges. From these they build one ResponseBalance per key, filling
 * ranges that lack a row from an earlier balance or from zeros. The only field is the logger, so
 * the shared instance holds no per-call state.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.CalculateServiceFactory;
import kd.fi.cas.business.balancemodel.calculate.ICalculateBalance;
import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dao.ICalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

public class CalculateBalanceServiceService implements ICalculateBalanceService{




    /**
     * Private so that instances come only from getInstance.
     */
    private CalculateBalanceServiceService(){}

    private static Log logger = LogFactory.getLog(CalculateBalanceServiceService.class);

    /**
     * Holder class: the JVM initializes it once, on the first getInstance call, which creates the
     * instance lazily without explicit locking.
     */
    static class Singleton{
        private final static CalculateBalanceServiceService INSTANCE = new CalculateBalanceServiceService();
    }

    public  static  CalculateBalanceServiceService getInstance(){
        return Singleton.INSTANCE;
    }



    /**
     * Handles each pending init or anti-init record from the DAO in turn: balance4InitOrAnti turns
     * the record into a one-entry map, the current rows for that organization are loaded, and the
     * chosen calculator runs. Returns false once the loop completes; an exception is logged and
     * rethrown, which stops the remaining records.
     */
    @Override
    public boolean doInitOrAntiInit() throws Exception{
        try{
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            BalanceInitOrAnti balanceInitOrAnti = calculateBalanceDao.balance4InitORAnti();
            List<BalanceInitOrAnti.BalanceInitOrAntiInit> balanceInitOrAntiInitList = balanceInitOrAnti.getBalanceInitOrAntiInitList();
            for(BalanceInitOrAnti.BalanceInitOrAntiInit bai:balanceInitOrAntiInitList){
                // A fresh set for each record, which balance4InitOrAnti fills with that record's
                // organization, so the data-source query below covers only that organization.
                Set<Long> orgIds = new HashSet<>(8);
                String type = bai.getBalanceType();
                String tableName = BalanceUtil.getTableName(type);
                Map<String,BalanceData> initBalances = balance4InitOrAnti(bai,orgIds);
                String operation = "";
                String formType = bai.getFormType();
                // A null or unknown form type falls to anti-init, because each literal is on the
                // left of equals.
                if("INIT_CASH".equals(formType) || "INIT_STATE".equals(formType) || "RESET".equals(formType) || "START_STATE".equals(formType)){
                    operation = "BALANCE_INIT";
                }else{
                    operation = "BALANCE_ANTI_INIT";
                }
                // Depends on orgIds having been filled by balance4InitOrAnti above.
                Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds,tableName, BalanceUtil.getEntityName(type));
                ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean(operation, dataSourceBalances,initBalances);
                calculateBalance.calculateData();
            }
            return false;
        }catch (Exception e){
            logger.error("error:",e);
            throw e;
        }
    }

    /**
     * Recalculates balances for one organization and type. STATE types reset the statement and
     * store the returned start states on the request; other types reset journals and store the
     * returned flags there. The request carrying these results is then passed to
     * balanceData4Daily. Returns false on success; a failure marks the transaction for rollback
     * and is logged by both catch blocks before it is rethrown.
     */
    @Override
    public boolean reCalculate(RequestBalanceParameter requestBalanceParameter) throws Exception{
        Set<Long> orgIds = new HashSet<>(16);
        orgIds.add(requestBalanceParameter.getOrgId());
        String type = requestBalanceParameter.getType();
        String tableName = BalanceUtil.getTableName(type);
        try(TXHandle tx = TX.required()){
         try {
            if(BalanceType.STATE.getValue().equals(type)){
                Map<Long,DynamicObject> startInitState =  BalanceModelBalanceHelper.resetStatement(orgIds);
                requestBalanceParameter.setStartInitState(startInitState);
            }else{
                Map<String,Boolean> resetJournals =  BalanceModelBalanceHelper.resetJournal(orgIds,type);
                requestBalanceParameter.setResetJournals(resetJournals);
            }
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Set<Long> undoBalanceLogIds = calculateBalanceDao.getUndoBalanceLogIds();
            Map<String,BalanceData> dailyBalances  =  calculateBalanceDao.balanceData4Daily(requestBalanceParameter, type, tableName);
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds,tableName, BalanceUtil.getEntityName(type));
            ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean("BALANCE_RECALCULATE", dataSourceBalances,dailyBalances);
            // Undo log ids are handed over only when the DAO returns a set; with null the
            // calculator is left as the factory built it.
            if(undoBalanceLogIds !=null){
                calculateBalance.setUndoBalanceLogIds(undoBalanceLogIds);
            }
            calculateBalance.calculateData();
            // The final reset runs after calculateData inside the same try block, so a failure
            // here also rolls back the calculation.
            if(requestBalanceParameter.getRecomputeCurrent()){
                BalanceModelBalanceHelper.reset(type,orgIds,requestBalanceParameter.getStartDate());
            }else{
                BalanceModelBalanceHelper.reset(type,orgIds,null);
            }
          }catch (Exception e){
            // Marks the transaction so that it is rolled back rather than committed when the
            // handle closes.
            tx.markRollback();
            logger.error("error:",e);
            throw e;
         }
        }catch (Exception e){
            logger.error("error:",e);
            throw e;
        }
        return false;
    }

    /**
     * Processes pending balance log entries for one type. The organization set starts empty and
     * goes to balanceData4Log, and the data-source query then reuses the same set, so that query
     * sees whatever organizations the log read added. Returns false on success; errors are logged
     * and rethrown.
     */
    @Override
    public boolean calculateLog(String type) throws Exception{
        try{
            Set<Long> orgIds = new HashSet<>(16);
            String tableName = BalanceUtil.getTableName(type);
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String,BalanceData> dealBalanceData  =  calculateBalanceDao.balanceData4Log(type, tableName,orgIds);
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds,tableName, BalanceUtil.getEntityName(type));
            ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean("BALANCE_LOG", dataSourceBalances,dealBalanceData);
            calculateBalance.calculateData();
            return false;
        }catch (Exception e){
            logger.error("error:",e);
            throw e;
        }
    }


    /**
     * Balances for one organization, one currency and a single account. The account set must not
     * be empty, since iterator().next() throws NoSuchElementException on an empty set. When the
     * set holds several ids, only the first one its iterator returns is used.
     */
    @Override
    public Map<String,ResponseBalance> getBalances(RequestBalanceParameter requestBalanceParameter,String type) throws Exception{
        try{
            Long orgId = requestBalanceParameter.getOrgId();
            Set<Long> accountIds = requestBalanceParameter.getAccountIds();
            Long accountId = accountIds.iterator().next();
            Long currencyId = requestBalanceParameter.getCurrencyId();
            Date startDate = requestBalanceParameter.getStartDate();
            Date endDate = requestBalanceParameter.getEndDate();
            //日期按照月计算
            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);

            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource( orgId,  accountId, currencyId, BalanceUtil.getTableName(type), BalanceUtil.getEntityName(type), minStartDate, maxEndDate);
            Set<Long> orgIds = new HashSet<>();
            orgIds.add(orgId);
            // Date ranges are loaded for the same widened period; getDealBalances uses them as the
            // slots to fill for every key.
            Map<Long,Set<DateRangeBalance>> dateRangBalanceMap = calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds,minStartDate,maxEndDate);
            return getDealBalances(dataSourceBalances,dateRangBalanceMap);
        }catch (Exception e){
            logger.error(e);
            throw e;
        }
    }


    /**
     * An empty list returns an empty map without any DAO call. Only the organization ids and dates
     * are read from the requests. The loop overwrites the dates on each pass, so the last
     * element's start and end dates define the period for all of them. The data-source query is
     * given only the organization set and the period.
     */
    @Override
    public Map<String,ResponseBalance> getBalances(List<RequestBalanceParameter> requestBalanceParameters,String type) throws Exception{
        if(requestBalanceParameters.size() == 0 ){
            return new HashMap<>(2);
        }
        try{
            Set<Long> orgIds = new HashSet<>(requestBalanceParameters.size());
            Date startDate = null;
            Date endDate = null;
            for(RequestBalanceParameter requestBalanceParameter:requestBalanceParameters){
                orgIds.add(requestBalanceParameter.getOrgId());
                startDate = requestBalanceParameter.getStartDate();
                endDate = requestBalanceParameter.getEndDate();
            }
            //日期按照月计算
            Date minStartDate = DateUtils.getMinMonthDate(startDate);
            Date maxEndDate = DateUtils.getMaxMonthDate(endDate);
            ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
            Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource( orgIds, BalanceUtil.getTableName(type), BalanceUtil.getEntityName(type), minStartDate, maxEndDate);
            Map<Long,Set<DateRangeBalance>> dateRangBalanceMap = calculateBalanceDao.buildDateRangBalanceByOrgDate(orgIds,minStartDate,maxEndDate);
            return getDealBalances(dataSourceBalances,dateRangBalanceMap);
        }catch (Exception e){
            logger.error(e);
            throw e;
        }
    }



    /**
     * Builds one ResponseBalance per data-source key and adds one balance for each date range of
     * that key's organization. A key with no balances, or whose organization has no ranges, gets
     * no entry. Within a range, an exact balance at the range start is used as it is. Otherwise
     * the balance found through DateUtils.preDate is carried forward, and when there is none a
     * zero balance covers the range.
     */
    private Map<String,ResponseBalance>  getDealBalances( Map<String, BalanceData> dataSourceBalances,Map<Long,Set<DateRangeBalance>> dateRangBalanceMap) throws Exception{
        Map<String,ResponseBalance> responseBalances = new HashMap<>(32);
        try{
            if(dataSourceBalances.size() == 0){
                return new HashMap<>(2);
            }
            for(Map.Entry<String, BalanceData> dataSourceBalance:dataSourceBalances.entrySet()){
                String latKey = dataSourceBalance.getKey();
                BalanceData balanceData =  dataSourceBalance.getValue();
                Set<Date> startDates = balanceData.getStartDates();
                List<Balance>  balances =  balanceData.getBalances();
                // Keys with an empty balance list are skipped before the range lookup, so they
                // never appear in the result.
                if(balances.size() ==0){
                    continue;
                }
                Long orgId = balanceData.getOrgId();
                // Ranges are looked up by organization, so every key of one organization gets the
                // same set of ranges.
                Set<DateRangeBalance> dateRangeBalances = dateRangBalanceMap.get(orgId);
                if(dateRangeBalances == null ||dateRangeBalances.size() ==0){
                    continue;
                }
                ResponseBalance responseBalance =  responseBalances.get(latKey);
                if(responseBalance == null){
                    responseBalance = new ResponseBalance();
                    responseBalances.put(latKey,responseBalance);
                }
                for(DateRangeBalance dateRangeBalance:dateRangeBalances){
                    Date sDate = dateRangeBalance.getStartDate();
                    Date eDate = dateRangeBalance.getEndDate();

                    Balance balance = balanceData.getBalance(sDate);
                    if(balance !=null){
                        responseBalance.setBalances(balance);
                        responseBalance.setStartDates(sDate);
                        responseBalance.setEndDates(eDate);
                    }else{
                        // The range start is added to a copy of the candidate dates before the
                        // earlier-date lookup, so later ranges see only real dates. If that lookup
                        // returns the range start itself, no earlier balance exists and zeros are used.
                        Set<Date> dates = new HashSet<>(startDates);
                        dates.add(sDate);
                        Date preDate = DateUtils.preDate(dates, sDate);
                        balance = balanceData.getBalance(preDate);
                        // A null balance at the date that was found also leads to the zero branch.
                        if(preDate.getTime() != sDate.getTime() && balance!=null){
                            Balance nBalance = new Balance();
                            nBalance.setStartDate(sDate);
                            nBalance.setEndDate(eDate);
                            // The carried balance opens and closes at the earlier balance's month
                            // balance, and pay, revenue and stroke are copied. For example, a
                            // month balance of 500 with pay 120 gives monthStart 500, monthBalance
                            // 500 and pay 120 for this range.
                            nBalance.setMonthStart(balance.getMonthBalance());
                            nBalance.setMonthBalance(balance.getMonthBalance());
                            nBalance.setPayAmount(balance.getPayAmount());
                            nBalance.setRevenueAmount(balance.getRevenueAmount());
                            nBalance.setStroke(balance.getStroke());

                            responseBalance.setBalances(nBalance);
                            responseBalance.setStartDates(sDate);
                            responseBalance.setEndDates(eDate);
                        }else{
                            // Neither an exact nor an earlier balance exists, so the range reports
                            // zero amounts and zero strokes.
                            balance = new Balance();
                            balance.setStartDate(sDate);
                            balance.setEndDate(eDate);
                            balance.setMonthStart(BigDecimal.ZERO);
                            balance.setMonthBalance(BigDecimal.ZERO);
                            balance.setPayAmount(BigDecimal.ZERO);
                            balance.setRevenueAmount(BigDecimal.ZERO);
                            balance.setStroke(0);

                            responseBalance.setBalances(balance);
                            responseBalance.setStartDates(sDate);
                            responseBalance.setEndDates(eDate);

                        }
                    }
                }
            }
            return responseBalances;
        }catch (Exception e){
            logger.error(e);
            throw e;
        }
    }



    /**
     * Turns one init or anti-init record into a one-entry map keyed by organization, account and
     * currency, joined by joinKeyString with "_". As a side effect it adds the record's
     * organization to the caller's orgIds. The opening and month balance both equal the record
     * amount; pay, revenue and stroke start at zero, and the dates, year and month come from the
     * record's period.
     */
    private Map<String, BalanceData> balance4InitOrAnti(BalanceInitOrAnti.BalanceInitOrAntiInit bai,Set<Long> orgIds){
        Map<String, BalanceData> initBalanceData = new HashMap<>();
        Long orgId = bai.getOrg().getLong("id");
        orgIds.add(orgId);
        String balanceType = bai.getBalanceType();
        DynamicObject account = null;
        // CASH takes the cash account, and any other type, including null, takes the bank account.
        // If that account object is null, the getLong call for accId throws a
        // NullPointerException.
        if(BalanceType.CASH.getValue().equals(balanceType)){
            account = bai.getCashAcct();
        }else{
            account = bai.getBankAcct();
        }
        boolean isReset = false;
        String formType = bai.getFormType();
        // INIT_CASH counts as an init in doInitOrAntiInit but is not flagged as a reset here,
        // unlike RESET, INIT_STATE and START_STATE.
        if("RESET".equals(formType) || "INIT_STATE".equals(formType) || "START_STATE".equals(formType)){
            isReset = true;
        }
        Long accId = account.getLong("id");
        Long currencyId =  bai.getCurrency().getLong("id");
        String latKey = StringUtils.joinKeyString("_",orgId,accId,currencyId);
        BalanceData balanceData = initBalanceData.get(latKey);
        if(balanceData == null){
            balanceData = new BalanceData();
            initBalanceData.put(latKey,balanceData);
        }
        // Holds only this record's id, linking the new balance back to its init log.
        Set<Long> initLogIds = new HashSet<>(2);
        initLogIds.add(bai.getId());
        DynamicObject period = bai.getPeriod();
        //设置期初额
        Balance balance = new Balance();
        String type = bai.getBalanceType();
        String tableName = BalanceUtil.getTableName(type);
        balance.setBalanceTableName(tableName);
        balance.setOrgId(orgId);
        balance.setAccountId(accId);
        balance.setCurrencyId(currencyId);
        balance.setMonthStart(bai.getAmount());
        balance.setMonthBalance(bai.getAmount());
        balance.setPayAmount(BigDecimal.ZERO);
        balance.setRevenueAmount(BigDecimal.ZERO);
        balance.setStartDate(period.getDate("begindate"));
        balance.setEndDate(period.getDate("enddate"));
        balance.setYear(period.getInt("periodyear"));
        balance.setMonth(period.getInt("periodnumber"));
        balance.setReset(isReset);

        balance.setStroke(0);
        balance.setInitLogIds(initLogIds);

        balanceData.setBalance(balance);

        // Records the period's begin date as this key's start date, next to the balance just set.
        balanceData.setStartDate(period.getDate("begindate"));
        return initBalanceData;
    }


}
