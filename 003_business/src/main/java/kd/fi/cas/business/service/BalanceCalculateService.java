/*
 * Builds new balance-adjustment documents (entity cas_balanceadjust) for a list of organisations,
 * one per bank account and currency, and leaves saving to the caller. For each organisation that
 * FinalCheckOutHelper accepts, doCalc gathers its non-virtual bank accounts and reads the
 * cash-management and reconciliation init records to find each organisation's current period and
 * reconciliation start period. It then adds journal opening balances to journal movements to get a
 * journal balance keyed "org-account-currency". getStatmMap works out the same key's
 * bank-statement balance, with calculateInitBalance filling opening balances that the balance
 * table lacks. getAdjustList pairs both balances with the unchecked statement and journal lines,
 * skips combinations that already have a document, and doCalc appends the rest to adjustList,
 * which calc returns.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Stateful worker: orgList must be set and orgDynamic must hold an entry for every org in it
 * before calc runs. Results build up in adjustList across runs, so one instance per calculation
 * keeps runs apart.
 */
public class BalanceCalculateService {
    private final static Log logger = LogFactory.getLog(BalanceCalculateService.class);
    /**
     * Organisation ids to process. doCalc throws IllegalStateException while this is null, so the
     * no-arg constructor must be followed by setOrgList before calc.
     */
    private List<Long> orgList;
    /**
     * Collects the documents produced by every doCalc run. calc appends to this list and does not
     * clear it, so a second calc on the same instance returns the first run's documents again,
     * followed by the new ones.
     */
    private List<DynamicObject> adjustList = new ArrayList<>();
    /**
     * Per-organisation object keyed by org id. doCalc passes each entry to FinalCheckOutHelper and
     * reads its "period" begin date to judge closed accounts. The map starts empty, so callers are
     * expected to fill it through setOrgDynamic.
     */
    private Map<Long, DynamicObject> orgDynamic = new HashMap(100);

    public BalanceCalculateService() {
    }

    /**
     * Sets only the org list. orgDynamic keeps its empty default until setOrgDynamic is called.
     */
    public BalanceCalculateService(List<Long> orgList) {
        this.orgList = orgList;
    }

    /**
     * Runs the calculation over orgList and returns the shared adjustList itself rather than a
     * copy, so later changes to the instance show through the returned list.
     */
    public List<DynamicObject> calc() {
        doCalc();
        return adjustList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    /**
     * Replaces the lookup map wholesale. An org id missing from it gives doCalc a null object to
     * pass to the checkout helper.
     */
    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic;
    }

    public Map<Long, DynamicObject> getOrgDynamic() {
        return orgDynamic;
    }

    public List<DynamicObject> getAdjustList() {
        return adjustList;
    }

    public void setAdjustList(List<DynamicObject> adjustList) {
        this.adjustList = adjustList;
    }

    /**
     * Handles the organisations one at a time with fresh local maps, so no balances leak between
     * organisations. Any org that fails the checkout gate, has no usable account or has no own
     * init record adds nothing to adjustList.
     */
    private void doCalc() {
        if (orgList == null) {
            throw new IllegalStateException();
        }
        for (Long org : orgList) {
            DynamicObject dynamicObject = orgDynamic.get(org);
            // Gate per organisation: when the helper answers false, no balances are computed and
            // no document is built for this org.
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(dynamicObject);
            if(!checkBalance){
                continue;
            }
            //orgAccsMap->组织对应的银行账户
            //accOrg->银行账户所对应组织
            Map<Long, Set<Long>> orgAccsMap = new HashMap<>(10);
            Map<Long, Long> accOrg = new HashMap<>(10);
            //key->org（组织）-账户-币别-期间
            //value->期初
            Map<String, BigDecimal> curMonthStartMap = new HashMap<>();

            // Only accounts created by this org and not flagged virtual are considered. Status and
            // close date are loaded so closed accounts can be screened next.
            DynamicObject[] bankAcctsArray = BusinessDataServiceHelper.load(
                    "bd_accountbanks", "id,currency,createorg,company,number, acctstatus, closedate",
                    new QFilter[]{new QFilter("createorg", "=", org)
                            ,new QFilter("isvirtual", "=", "0")}
            );
            if (CasHelper.isEmpty(bankAcctsArray)) {
                continue;
            }
            List<DynamicObject> bankAccts = new ArrayList<>(bankAcctsArray.length);
            for (DynamicObject bankAcct : bankAcctsArray) {
                String acctStatus = bankAcct.getString("acctstatus");
                // A closed account is kept only if it closed on or after the begin date of the
                // org's current period. Example: with a period beginning on the 1st of a month, an
                // account closed on the 15th stays in, one closed in the previous month is
                // dropped, and a closed account with no close date is dropped too.
                if("closed".equals(acctStatus)) {
                    Date closeDate = bankAcct.getDate("closedate");
                    if(closeDate==null || EmptyUtil.isEmpty(closeDate)) {
                        continue;
                    }
                    DynamicObject currentPeriod = dynamicObject.getDynamicObject("period");
                    Date periodBeginDate = currentPeriod.getDate("begindate");
                    if(closeDate.getTime() < periodBeginDate.getTime()) {
                        continue;
                    }
                }
                bankAccts.add(bankAcct);
                // The account is grouped under its create org. The query already filtered on
                // createorg equal to org, so every kept account lands under the current org's key,
                // and accOrg later maps each account id back to it.
                Long orgId = bankAcct.getDynamicObject("createorg").getLong("id");
                Long bankAcctId = bankAcct.getLong("id");
                if (orgAccsMap.containsKey(orgId)) {
                    orgAccsMap.get(orgId).add(bankAcctId);
                } else {
                    Set<Long> acctIdSet = new HashSet<>();
                    acctIdSet.add(bankAcctId);
                    orgAccsMap.put(orgId, acctIdSet);
                }
                accOrg.put(bankAcctId, orgId);
            }
            // Every account was screened out as closed, so there is nothing to reconcile for this
            // org.
            if (bankAccts.size() == 0) {
                continue;
            }

            //key->org（组织）-账户-币别+期间
            //value->金额
            Map<String, BigDecimal> orgAccCurMap = new HashMap<>(10);
            //key->账户-币别
            //value->日记账期初+日记账发生额
            Map<String, BigDecimal> accCurAllMap = new HashMap<>(10);

            Map<String, BigDecimal> journalMap = new HashMap<>(10);

            //每个组织当前期间
            Map<Long, Long> orgPeriodMap = new HashMap<>();
            //每个组织当前期间的结束日期
            Map<Long, Date> orgPeriodEndDateMap = new HashMap<>(10);
            // Reconciliation start data per organisation: the begin date of the reconciliation
            // period and that period's id, both filled from cas_rec_edc below.
            Map<Long, Date> recOrgStartPeriodData = new HashMap<>(10);
            Map<Long, Long> recPeriodIds = new HashMap<>(10);

            // Guards the lookup below. orgAccsMap holds a key only for create orgs of kept
            // accounts.
            if (null == orgAccsMap.get(org)) {
                continue;
            }
            // Account ids of this org; every later journal, statement and balance query is
            // restricted to this array.
            Object[] accountBanks = orgAccsMap.get(org).toArray();
            DynamicObject orgDt = null;
            //获取银行账户对应的使用组织
            Set<Long> orgSet = AccountBankHelper.getUserOrgsByAccIds(accountBanks);

            DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                    "org,isfinishinit,startperiod,currentperiod," +
                            "entrybank.bank_journalbalance",
                    new QFilter[]{new QFilter("org", "in", orgSet)});
            // orgDt is set only when the current org has its own cash-management init record.
            // Without one it stays null and getAdjustList returns no documents. Current period id
            // and end date are recorded only for orgs whose init is finished and that have both a
            // start and a current period.
            if (inits != null && inits.length > 0) {
                for (DynamicObject init : inits) {
                    Long orgID = init.getDynamicObject("org").getLong("id");
                    if (org.compareTo(orgID) == 0) {
                        orgDt = init.getDynamicObject("org");
                    }
                    if (init.getBoolean("isfinishinit")) {
                        DynamicObject startPeriod = init.getDynamicObject("startperiod");
                        DynamicObject currentPeriod = init.getDynamicObject("currentperiod");
                        if (startPeriod != null && currentPeriod != null) {
                            orgPeriodMap.put(orgID, currentPeriod.getLong("id"));
                            orgPeriodEndDateMap.put(orgID, currentPeriod.getDate("enddate"));
                        }
                    }
                }

            }
            // 获取对账期初对应的会计期间（开始日期）
            QFilter orgFilter = new QFilter("org", "in", orgSet);
            // Reads the reconciliation start record of each user organisation. Its period's begin
            // date later serves as the lower date bound for statements and journals, and its id as
            // the reconciliation period.
            DynamicObject[] recStartInits = BusinessDataServiceHelper.load("cas_rec_edc",
                    "id, recperiod,org",
                    new QFilter[]{orgFilter});
            if (recStartInits != null && recStartInits.length > 0) {
                for (DynamicObject recStartInit : recStartInits) {
                    Long orgId = recStartInit.getDynamicObject("org").getLong("id");
                    DynamicObject recPeriod = recStartInit.getDynamicObject("recperiod");
                    recOrgStartPeriodData.put(orgId, recPeriod.getDate("begindate"));
                    recPeriodIds.put(orgId, recPeriod.getLong("id"));
                }
            }
            //key->org（组织）-账户-币别-期间
            //value->日记账期初
            Long curPerLong = orgPeriodMap.get(org);
            // Opening balances of type "2" for the org's accounts. curPerLong, the current period
            // of the org being processed, stays null if that org has no finished init, and then
            // every row below is ignored.
            QFilter[] filter = {new QFilter("accountbank", "in", accountBanks),
                    new QFilter("type", "=", "2")};
            try (DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_journalbalance", "cas_journalbalance",
                    "org,accountbank,period,currency,monthstart", filter, null)) {
                // Sums monthstart per org, account, period and currency, so several balance rows
                // for the same combination count once as their total.
                try (DataSet groupByDataSet = bankAcctSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("monthstart")
                        .finish()) {
                    groupByDataSet.forEach(row -> {
                        // Null columns fall back to 0, so a row missing its org ends up under a
                        // key starting with "0-" instead of failing.
                        Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                        Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0")
                                : (Long) row.get("accountbank");
                        Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0")
                                : (Long) row.get("currency");
                        Long rowPeriodId = row.get("period") == null ? Long.valueOf("0")
                                : (Long) row.get("period");
                        BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO
                                : (BigDecimal) row.get("monthstart");
                        Long periodId = orgPeriodMap.get(orgID) == null ? Long.valueOf("0")
                                : orgPeriodMap.get(orgID);
                        // rowPeriodId has already been defaulted to 0, so in practice only a
                        // missing current period for the processed org skips the row.
                        if (null == rowPeriodId || null == curPerLong) {
                            return;
                        }
                        // A row is kept if its period is the processed org's current period, or if
                        // it sits in its own org's current period and that period id is not above
                        // curPerLong. Example with curPerLong 500 and another org whose current
                        // period id is 480: a row for period 480 of that org is kept, period 470
                        // is dropped, and any row for period 500 is kept.
                        boolean atOrgCurrentPeriod = (curPerLong.compareTo(periodId) >= 0 && rowPeriodId.compareTo(periodId) == 0);
                        if (rowPeriodId.compareTo(curPerLong) == 0 || atOrgCurrentPeriod) {
                            //当前期间的期初
                            curMonthStartMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId, monthStart);
                        }
                    });
                }
            }
            //日期格式化
            Date date = DateUtils.getDataFormat(orgPeriodEndDateMap.get(org), true);
            // Start of the reconciliation period for this org. It is null when the org has no
            // cas_rec_edc record, and getStatmMap then applies no lower date bound.
            Date fistDate = DateUtils.getDataFormat(recOrgStartPeriodData.get(org), true);

            //获取日记账截至当前期间结束日的发生额
            QFilter journalFilters = new QFilter("accountbank", "in", accountBanks)
                    .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)))
                    .and(new QFilter("period", "!=", Long.valueOf(0)));
            // Net journal movement is computed in the query as debit minus credit. Rows in period
            // 0 are excluded, and only bookdates up to the current period's end boundary count.
            try (DataSet journalSet = QueryServiceHelper.queryDataSet("entity_bankjournal", "cas_bankjournal",
                    "org,accountbank,period,currency,debitamount-creditamount as factamt", new QFilter[]{journalFilters}, null)) {
                // Grouping includes the period, so each period's movement stays separate until the
                // merge step below.
                try (DataSet groupByDataSet = journalSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("factamt")
                        .finish()) {
                    groupByDataSet.forEach(row -> {
                        Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                        Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0")
                                : (Long) row.get("accountbank");
                        Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0")
                                : (Long) row.get("currency");
                        Long rowPeriodId = row.get("period") == null ? Long.valueOf("0")
                                : (Long) row.get("period");
                        BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO
                                : (BigDecimal) row.get("factamt");
                        Long periodId = orgPeriodMap.get(orgID);
                        if (null == rowPeriodId || null == curPerLong) {
                            return;
                        }

                        // Movement is kept for the processed org's current period, and for any
                        // period of the row's org from that org's own current period onward.
                        // Example: curPerLong 500 and the row's org at period 480 keeps periods
                        // 480, 490 and 500 and drops 470. A row org with no current period keeps
                        // only period 500.
                        if (rowPeriodId.compareTo(curPerLong) == 0 || (null != periodId && rowPeriodId.compareTo(periodId) >= 0)) {
                            String orgAccCurPerStr = orgID + "-" + rowAcctBankId + "-" + rowCurrencyId + "-" + rowPeriodId;
                            orgAccCurMap.put(orgAccCurPerStr, actAmt);
                            BigDecimal curMonthStar = curMonthStartMap.get(orgAccCurPerStr);
                            // A zero opening placeholder makes journal-only combinations appear in
                            // curMonthStartMap, which drives the merge below. Without it their
                            // movement would be lost.
                            if (null == curMonthStar) {
                                curMonthStartMap.put(orgAccCurPerStr, BigDecimal.ZERO);
                            }
                        }
                    });
                }
            }

            //汇总日记账期初及发生额
            curMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
                // Keys are "org-account-currency-period", so split[1] and split[2] are the account
                // and currency. Dropping org and period adds up every org and period for one
                // account and currency. Example: "1-10-7-5" with opening 100 and movement 40, plus
                // "2-10-7-4" with opening 20 and no movement, gives "10-7" = 160.
                String[] split = orgAccCurStr.split("-");
                String accCurStr = split[1] + "-" + split[2];
                BigDecimal actAmt = orgAccCurMap.get(orgAccCurStr);
                actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
                monthStart = monthStart.add(actAmt);
                if (accCurAllMap.containsKey(accCurStr)) {
                    BigDecimal monthStartSum = accCurAllMap.get(accCurStr).add(monthStart);
                    accCurAllMap.put(accCurStr, monthStartSum);
                } else {
                    accCurAllMap.put(accCurStr, monthStart);
                }
            });

            //按账户所属组织生成 组织-账户-币别 的汇总
            accCurAllMap.forEach((accCurStr, actAmtSum) -> {
                String[] split = accCurStr.split("-");
                // Re-prefixes the key with the account's create org to form
                // "org-account-currency", the key getAdjustList reads. Every account reached here
                // came from accountBanks, so accOrg always has an entry for it.
                Long orgId = accOrg.get(Long.valueOf(split[0]));
                journalMap.put(orgId + "-" + accCurStr, actAmtSum);
            });

            // Statement-side balances use the same account ids and period end date as the journal
            // side, starting from the reconciliation period.
            Map<String, BigDecimal> statmMap = getStatmMap(
                    accountBanks, recPeriodIds, date, fistDate);
            // bankAccts is the screened account list, so closed accounts dropped earlier get no
            // document. statmMap is passed in as the statement opening-balance map.
            adjustList.addAll(getAdjustList(bankAccts.toArray(new DynamicObject[0]), orgDt,
                    orgPeriodEndDateMap, orgPeriodMap, journalMap, statmMap, recOrgStartPeriodData, recPeriodIds));
        }
    }

    /**
     * Works out the bank-statement balance per "org-account-currency" as opening balance plus net
     * statement amount. The opening balance comes from type "3" balance rows in the org's
     * reconciliation period, topped up by calculateInitBalance. Statement amounts count as credit
     * minus debit, the reverse sign of the journal side.
     */
    private Map<String, BigDecimal> getStatmMap(Object[] accountBanks, Map<Long, Long> recPeriodIds, Date date, Date fistDate) {
        Map<String, BigDecimal> orgAccStamMap = new HashMap<>(10);
        Map<String, BigDecimal> statmMap = new HashMap<>(10);
        // 获取银企对账初化期初期间为当前期间的对账单数据
        // 计算按银行账号及币别维度分类且期间对应为当前对账期间的银企对账初始化期初
        Map<String, BigDecimal> stmMonthStartMap = new HashMap<>();
        // Type "3" balance rows, as opposed to the type "2" journal opening balances read in
        // doCalc.
        QFilter[] filterStm = {new QFilter("accountbank", "in", accountBanks),
                new QFilter("type", "=", "3")};
        try (DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_journalbalance", "cas_journalbalance",
                "org,accountbank,period,currency,monthstart", filterStm, null)) {
            try (DataSet groupByDataSet = bankAcctSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("monthstart")
                    .finish()) {
                groupByDataSet.forEach(row -> {
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0")
                            : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0")
                            : (Long) row.get("currency");
                    BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO
                            : (BigDecimal) row.get("monthstart");
                    Long rowPeriodId = row.get("period") == null ? Long.valueOf("0")
                            : (Long) row.get("period");
                    // Only rows whose period equals their org's reconciliation period are used.
                    // Orgs without a cas_rec_edc record contribute nothing here, and the period is
                    // not part of the key.
                    Long periodId = recPeriodIds.get(orgID);
                    if (null != rowPeriodId && null != periodId && rowPeriodId.compareTo(periodId) == 0) {
                        stmMonthStartMap.put(orgID + "-" + rowAcctBankId + "-" + rowCurrencyId, monthStart);
                    }
                });
            }
        }

        // Must run after the type "3" rows are loaded. It adds init statement balances only for
        // keys still absent, so balance-table values take precedence.
        calculateInitBalance(recPeriodIds,stmMonthStartMap);

        //获取银企对账单的当期发生额
        //计算维度为组织 账号 币别
        QFilter statmntFilters = new QFilter("accountbank", "in", accountBanks)
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)))
                .and(new QFilter("isbank", "=", "1").and((new QFilter("period", "!=", Long.valueOf(0)))));
        if (null != fistDate) {
            statmntFilters.and(new QFilter("bizdate", ">=", fistDate));
        }
        // The sum is grouped without period, so all statement rows within the date range for an
        // account and currency collapse into one net amount.
        try (DataSet statementSet = QueryServiceHelper.queryDataSet("entity_bankstatement", "cas_bankstatement",
                "org,accountbank,currency,creditamount-debitamount as factamt", new QFilter[]{statmntFilters}, null)) {
            try (DataSet groupByDataSet = statementSet.groupBy(
                            new String[]{"org", "accountbank", "currency"})
                    .sum("factamt").finish()) {
                groupByDataSet.forEach(row -> {
                    Long orgID = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long rowAcctBankId = row.get("accountbank") == null ? Long.valueOf("0")
                            : (Long) row.get("accountbank");
                    Long rowCurrencyId = row.get("currency") == null ? Long.valueOf("0")
                            : (Long) row.get("currency");
                    BigDecimal actAmt = row.get("factamt") == null ? BigDecimal.ZERO
                            : (BigDecimal) row.get("factamt");
                    // Same key shape as stmMonthStartMap, so the merge below can pair each opening
                    // balance with its movement.
                    String orgAccCurStr = orgID + "-" + rowAcctBankId + "-" + rowCurrencyId;
                    orgAccStamMap.put(orgAccCurStr, actAmt);
                    // 获取当前期期初
                    BigDecimal curMonthStar = stmMonthStartMap.get(orgAccCurStr);
                    // Zero opening placeholder, so accounts with statements but no opening balance
                    // still produce a balance entry.
                    if (null == curMonthStar) {
                        stmMonthStartMap.put(orgAccCurStr, BigDecimal.ZERO);
                    }
                });
            }
        }
        // Example: opening 900 and net statement amount 250 give a statement balance of 1150 for
        // that key. A key with no statement rows keeps its opening value.
        stmMonthStartMap.forEach((orgAccCurStr, monthStart) -> {
            BigDecimal actAmt = orgAccStamMap.get(orgAccCurStr);
            actAmt = CasHelper.isEmpty(actAmt) ? BigDecimal.ZERO : actAmt;
            monthStart = monthStart.add(actAmt);
            statmMap.put(orgAccCurStr, monthStart);
        });
        return statmMap;
    }

    /**
     * Builds one document per screened account and currency that has no existing non-draft
     * document. Each document holds the unchecked statement lines (enter_entry), the unchecked
     * journal lines (bank_entry), and balances adjusted from both sides. Returns an empty list
     * when orgDt is null.
     */
    private List<DynamicObject> getAdjustList(DynamicObject[] bankAccts, DynamicObject orgDt,
                                              Map<Long, Date> orgPeriodEndDateMap, Map<Long, Long> orgPeriodMap,
                                              Map<String, BigDecimal> journalMap, Map<String, BigDecimal> startbalamtMap,
                                              Map<Long, Date> recOrgStartPeriodData, Map<Long, Long> recPeriodIds) {
        Long org;
        List<Long> balanceAdjustIdList=new ArrayList<>();
        List<DynamicObject> balAdjusts = new ArrayList<>();
        if (null == orgDt) {
            return balAdjusts;
        }
        org = orgDt.getLong("id");
        Map<Object, String> reasonMap = new HashMap<>();
        Map<Object, String> bankReasonMap = new HashMap<>();
        /*同一期间的调整单可能存在多条，按银行账户和币别只取最新的一条调整单的原因*/
        QFilter filter=new QFilter("org.id","=",org)
                .and(new QFilter("bankaccount","!=",0))
                .and("period","<=",orgPeriodMap.get(org));
        // Keeps, per bank account and currency, only the highest-id adjustment document of this
        // org up to the current period. Its reasons are the ones carried into the new documents.
        DataSet currentPeriodDs=QueryServiceHelper.queryDataSet("entity_balanceadjust",
                        "cas_balanceadjust", "id,bankaccount,currency",
                        new QFilter[]{filter}, null).groupBy(new String[]{"bankaccount","currency"})
                .max("id").finish();
        currentPeriodDs.forEach(row -> {
            balanceAdjustIdList.add(row.getLong("id"));
        });
        // This DataSet is opened without try-with-resources, so the explicit close after iteration
        // releases it.
        currentPeriodDs.close();
        // An empty id list simply matches no documents, and the reason maps stay empty.
        QFilter[] reasonFilters = {new QFilter("id", "in", balanceAdjustIdList)};
        String reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
        DynamicObjectCollection reasonColl = QueryServiceHelper.query("cas_balanceadjust",
                reasonSelProp, reasonFilters, null);
        // Maps statement id to the reason entered on the latest earlier document. A statement
        // listed there again gets that reason back in the new enter_entry line.
        for (DynamicObject reason : reasonColl) {
            Long billid = reason.getLong("enter_entry.billid");
            if (CasHelper.isNotEmpty(billid)) {
                reasonMap.put(billid, reason.getString("enter_entry.enter_reason"));
            }
        }
        // The same as above for the journal side, keyed by the journal id stored in bank_entry.
        DynamicObjectCollection bankReasonColl = QueryServiceHelper.query("cas_balanceadjust",
                "bank_entry.bankbillid, bank_entry.bank_reason", reasonFilters, null);
        for (DynamicObject reason : bankReasonColl) {
            Long billid = reason.getLong("bank_entry.bankbillid");
            if (CasHelper.isNotEmpty(billid)) {
                bankReasonMap.put(billid, reason.getString("bank_entry.bank_reason"));
            }
        }

        // Primary keys of the screened accounts. This scopes the checked-result, statement and
        // journal queries to the accounts that will get documents.
        List<Object> accountBanks = Arrays.stream(bankAccts).map(o -> o.getPkValue()).collect(Collectors.toList());
        List<Long> stateIds = new ArrayList<>();
        List<Long> journalIds = new ArrayList<>();
        // Current period end date of the org. It is the cut-off for checked entries, the upper
        // date bound for unchecked lines and the bizdate of the new documents.
        Date endDate = orgPeriodEndDateMap.get(org);
        //获取对账工作台的已核对数据
        DynamicObject[] checkedResults = BusinessDataServiceHelper.load("cas_checkedresult",
                "id,accountbank,entry.bizdate,entry.bizobjectid,entry.bizobject",
                new QFilter[]{new QFilter("accountbank", "in", accountBanks)});
        // A checked result whose entries fall both before and after endDate is treated as crossing
        // the period end. Its entries dated up to endDate are brought in alongside the unchecked
        // items.
        for (DynamicObject checkedResult : checkedResults) {
            // Each checked result's entries are scanned twice: first to see on which sides of
            // endDate they fall, then to collect ids.
            DynamicObjectCollection entryCol = checkedResult.getDynamicObjectCollection("entry");


            boolean hasEntryAfterEnd = false;
            boolean hasEntryUpToEnd = false;
            for (DynamicObject entry : entryCol) {

                // Entries without a business date are logged and count for neither side, so they
                // cannot make a result look as if it crosses the period end.
                Date bizDate = entry.getDate("bizdate");
                if (bizDate == null) {
                    logger.error("get bank balance that bizDate is null。。。");
                    continue;
                }
                //核对结果中存在晚于期间结束日的记录
                if (bizDate.after(endDate)) {
                    hasEntryAfterEnd = true;
                    //核对结果中存在不晚于期间结束日的记录
                } else {
                    hasEntryUpToEnd = true;
                }
            }
            if (hasEntryAfterEnd && hasEntryUpToEnd) {
                //跨期核对时，取期间结束日及之前的记录
                for (DynamicObject entry : entryCol) {
                    Date bizDate = entry.getDate("bizdate");
                    if (bizDate != null && !bizDate.after(endDate)) {
                        // The bizobject entity name decides the target list: statement entries go
                        // to stateIds and any other entity is treated as a journal.
                        if ("cas_bankstatement".equals(entry.getString("bizobject"))) {
                            stateIds.add(entry.getLong("bizobjectid"));
                        } else {
                            journalIds.add(entry.getLong("bizobjectid"));
                        }
                    }
                }
            }
        }

        // Lower date bound for unchecked lines. recId allows lines tied to the reconciliation init
        // period to be picked up even outside the date window.
        Date beginDate = recOrgStartPeriodData.get(org);
        Long recId = recPeriodIds.get(org);

        //查询银行对账单数据(未核对数据)
        QFilter statementFilters = new QFilter("accountbank", "in", accountBanks)
                .and((new QFilter("ischeck", "=", "0")))
                .and((new QFilter("isbank", "=", "1")))
                .and((new QFilter("bizdate", "<=", endDate)))
                .and(new QFilter("bizdate", ">=", beginDate))
                .and((new QFilter("isvalid", "=", "1")));
        // The OR branch adds valid, unchecked statements of these accounts that are tagged with
        // the reconciliation init period, without the date range or isbank conditions.
        if (EmptyUtil.isNoEmpty(recId)) {
            statementFilters.or((new QFilter("recinitperiod", "=", recId)
                    .and(new QFilter("isvalid", "=", "1"))
                    .and(new QFilter("ischeck", "=", "0"))
                    .and(new QFilter("accountbank", "in", accountBanks))));
        }
        // Only ids are queried here; full statement rows are loaded later in one call.
        DynamicObjectCollection statementCol = QueryServiceHelper.query("cas_bankstatement", "id",
                new QFilter[]{statementFilters});
        List<Long> statementIdList = statementCol.stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        // Ids from checked results that cross the period end join the unchecked ones, so those
        // items also show up as reconciling lines.
        statementIdList.addAll(stateIds);
        //查询银行日记账数据(未核对数据)
        QFilter journalColFilters = new QFilter("accountbank", "in", accountBanks)
                .and((new QFilter("ischeck", "=", "0")))
                .and(new QFilter("bookdate", "<=", endDate))
                .and(new QFilter("bookdate", ">=", beginDate))
                .and((new QFilter("isvalid", "=", "1")));
        // The same OR branch for journals: unchecked, valid lines tagged with the reconciliation
        // init period match whatever their bookdate.
        if (EmptyUtil.isNoEmpty(recId)) {
            journalColFilters.or((new QFilter("recinitperiod", "=", recId)
                    .and(new QFilter("isvalid", "=", "1"))
                    .and(new QFilter("ischeck", "=", "0"))
                    .and(new QFilter("accountbank", "in", accountBanks))));
        }
        DynamicObjectCollection journalCol = QueryServiceHelper.query("cas_bankjournal", "id",
                new QFilter[]{journalColFilters});
        List<Long> journalIdList = journalCol.stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        // Journal ids from checked results that cross the period end are appended before the full
        // load.
        journalIdList.addAll(journalIds);
        // Loads full statement rows for all collected ids, again keeping only valid ones, ordered
        // by account.
        DynamicObject[] statementDt = BusinessDataServiceHelper.load("cas_bankstatement",
                "id,accountbank,currency,description,settlementtype.name,settlementnumber,bizdate," +
                        "debitamount,creditamount,ratesdate,bankvouvherno,tradenumber,source,balanceamt",
                new QFilter[]{new QFilter("id", "in", statementIdList), new QFilter("isvalid", "=", "1")}, "accountbank");
        // The hihn_paynum column is selected only when BalanceAdjustHelper.isHWProperty() is true,
        // matching the guarded read further down.
        DynamicObject[] journalDt = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,accountbank,currency,sourcebilltype,sourcebillnumber,sourcebillid,," +
                        "bookdate,bizdate,description,settlementtype.name,settlementnumber," +
                        "debitamount,creditamount,pddate,avddate,preparationdate,createtime,source,cashier.name,feepayer,accountbank.openorg" +
                        (BalanceAdjustHelper.isHWProperty() ? ",hihn_paynum" : ""),
                new QFilter[]{new QFilter("id", "in", journalIdList), new QFilter("isvalid", "=", "1")});

        // Account numbers and the current period identify documents that already exist. If the org
        // has no current period, the period list stays empty.
        List<String> bankNumbers = new ArrayList<>(2);
        List<Long> periods = new ArrayList<>(2);

        for (DynamicObject bankAcct : bankAccts) {
            String bankNumber = bankAcct.getString("number");
            bankNumbers.add(bankNumber);
        }
        Long periodId = orgPeriodMap.get(org);

        if(periodId != null) {
            periods.add(periodId);
        }

        // Existing documents of this org in any status other than saved, for these account
        // numbers, dated on the period end. Drafts in saved status do not block a new document.
        DynamicObject[] balanceAdjustS = BusinessDataServiceHelper.load("cas_balanceadjust",
                "org,bizdate,period,bankaccountnumber,currency",
                new QFilter[]{new QFilter("org", "=", orgDt.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()),
                        new QFilter("period","in",periods),
                        new QFilter("bankaccountnumber", "in", bankNumbers),
                        new QFilter("bizdate", "=", endDate)});

        // Each currency on an account yields its own document, so an account with two currencies
        // can produce two documents.
        for (DynamicObject bankAcct : bankAccts) {
            DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
            String bankNumber = bankAcct.getString("number");
            Long bankAcctId = bankAcct.getLong("id");
            // 过滤掉当前不存在银行账户对应币别信息
            if (CollectionUtils.isEmpty(currencys)) {
                continue;
            }
            // Running totals start at zero for each currency: credits and debits of statement
            // lines and of journal lines.
            for (DynamicObject currency : currencys) {

                BigDecimal staAdjustamt = new BigDecimal("0");
                BigDecimal journalAdjustamt = new BigDecimal("0");

                BigDecimal staCreditSum = new BigDecimal("0");
                BigDecimal staDebitSum = new BigDecimal("0");

                BigDecimal journalCreditSum = new BigDecimal("0");
                BigDecimal journalDebitSum = new BigDecimal("0");

                //过滤掉空行
                if(currency==null||currency.getDynamicObject("fbasedataid")==null){
                    continue;
                }
                // currencyId is the basedata id of the currency row, compared against statement
                // and journal currencies below.
                Long currencyId = currency.getDynamicObject("fbasedataid").getLong("id");
                Long period = orgPeriodMap.get(org);
                // Matches an existing document on period id, account number and currency id.
                // Documents without a currency are filtered out first so the currency read cannot
                // fail.
                Optional<DynamicObject> billOptional = Arrays.stream(balanceAdjustS)
                        .filter(c -> EmptyUtil.isNoEmpty(c.getDynamicObject("currency")))
                        .filter(bill -> bill.getLong("period.id") == period.longValue()
                        && bill.getString("bankaccountnumber").equals(bankNumber)
                        && bill.getLong("currency.id") == currencyId.longValue()).findFirst();
                //如果已存在，那么跳出此次循环，不在创建
                if(billOptional.isPresent()){
                    continue;
                }
                // The new document is built in memory; nothing here saves it.
                DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");

                BasedataProp orgProp = (BasedataProp) balAdjust.getDynamicObjectType().getProperties().get("org");

                // The org reference is loaded with the org property's own type, so the document
                // holds a full org object of the type the property expects.
                balAdjust.set("org", BusinessDataServiceHelper.loadSingleFromCache(orgDt.getPkValue(), (DynamicObjectType) orgProp.getComplexType()));

                // The period id falls back to an empty string when the org has no current period.
                balAdjust.set("period_id", period != null ? period : "");
                balAdjust.set("bankaccount_id", bankAcct.getPkValue());
                balAdjust.set("currency_id", currencyId);
                balAdjust.set("bizdate", endDate);
                // New documents start in submitted status. The existence check above also ignores
                // only saved-status documents.
                balAdjust.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                // The creator is the current request's user. Its id string is parsed to a Long for
                // the reference field.
                String userID = RequestContext.get().getUserId();
                balAdjust.set("creator_id", Long.valueOf(userID));
                balAdjust.set("createtime", new Date());
                balAdjust.set("bankaccountnumber", bankNumber);
                // The bill number comes from the code rule for cas_balanceadjust, applied to the
                // filled-in document with the org id as its org argument.
                String number = CodeRuleServiceHelper.getNumber("cas_balanceadjust", balAdjust, String.valueOf(org));
                balAdjust.set("billno", number);
                //根据条件插入数据
                for (DynamicObject statement : statementDt) {
                    // Each statement line is matched on account id and currency id; unmatched
                    // lines belong to another account or currency.
                    Long statementAcctId = statement.getDynamicObject("accountbank").getLong("id");
                    Long statementCurrencyId = statement.getDynamicObject("currency").getLong("id");
                    if(bankAcctId.compareTo(statementAcctId)==0&&currencyId.compareTo(statementCurrencyId)==0){
                        DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("enter_entry").addNew();
                        balAdjustEntry.set("sourcetype", "cas_bankstatement");
                        balAdjustEntry.set("billid", statement.getLong("id"));
                        // The reason is taken from the latest earlier document for this statement,
                        // or stays null if there was none.
                        balAdjustEntry.set("enter_reason", reasonMap.get(statement.get("id")));
                        balAdjustEntry.set("enter_description", EmptyUtil.isEmpty(statement.get("description")) ? " " : statement.get("description"));
                        balAdjustEntry.set("enter_settletype", EmptyUtil.isEmpty(statement.get("settlementtype.name")) ? " " : statement.get("settlementtype.name"));
                        balAdjustEntry.set("enter_settlenumber", EmptyUtil.isEmpty(statement.get("settlementnumber")) ? " " : statement.get("settlementnumber"));
                        balAdjustEntry.set("enter_bizdate", statement.get("bizdate"));
                        balAdjustEntry.set("enter_debitamount", EmptyUtil.isEmpty(statement.get("debitamount")) ? BigDecimal.ZERO : statement.get("debitamount"));
                        balAdjustEntry.set("enter_creditamount", EmptyUtil.isEmpty(statement.get("creditamount")) ? BigDecimal.ZERO : statement.get("creditamount"));
                        balAdjustEntry.set("ratesdate", statement.get("ratesdate"));
                        balAdjustEntry.set("bankvouvherno", EmptyUtil.isEmpty(statement.get("bankvouvherno")) ? " " : statement.get("bankvouvherno"));
                        balAdjustEntry.set("tradenumber", EmptyUtil.isEmpty(statement.get("tradenumber")) ? " " : statement.get("tradenumber"));
                        balAdjustEntry.set("source", EmptyUtil.isEmpty(statement.get("source")) ? " " : statement.get("source"));
                        balAdjustEntry.set("balanceamt", EmptyUtil.isEmpty(statement.get("balanceamt")) ? BigDecimal.ZERO : statement.get("balanceamt"));
                        // Statement credits and debits are summed from the same lines that were
                        // added to enter_entry, so the header totals match the entries.
                        staCreditSum = staCreditSum.add(statement.getBigDecimal("creditamount"));
                        staDebitSum = staDebitSum.add(statement.getBigDecimal("debitamount"));
                    }
                }
                // Voucher details for the loaded journals, keyed by journal primary key. Array
                // positions 1 to 4 are read below.
                Map<Object, String[]> result = BalanceAdjustHelper.getBankJournalVoucher(journalDt);

                // Journals of other accounts or currencies are skipped, so each bank_entry line
                // belongs to this document's account and currency.
                for (DynamicObject journal : journalDt) {
                    Long journalAcctId = journal.getDynamicObject("accountbank").getLong("id");
                    Long journalCurrencyId = journal.getDynamicObject("currency").getLong("id");
                    if(bankAcctId.compareTo(journalAcctId)!=0||currencyId.compareTo(journalCurrencyId)!=0){
                        continue;
                    }
                    DynamicObject balAdjustEntry = balAdjust.getDynamicObjectCollection("bank_entry").addNew();
                    // bank_org is the opening org of the journal's bank account, read through the
                    // accountbank.openorg field selected above.
                    balAdjustEntry.set("bank_org", journal.getDynamicObject("accountbank").getDynamicObject("openorg"));
                    balAdjustEntry.set("banksourcetype", "cas_bankjournal");
                    balAdjustEntry.set("bankbillid", journal.getLong("id"));
                    balAdjustEntry.set("bank_reason", bankReasonMap.get(journal.get("id")));
                    balAdjustEntry.set("bank_bookdate", journal.get("bookdate"));
                    balAdjustEntry.set("bank_bizdate", journal.get("bizdate"));
                    balAdjustEntry.set("bank_description", EmptyUtil.isEmpty(journal.get("description")) ? " " : journal.get("description"));
                    // Journals with no voucher data leave the voucher type, number and bill number
                    // unset rather than blank.
                    String[] voucherInfo = result.get(journal.getPkValue());
                    if (voucherInfo != null) {
                        balAdjustEntry.set("bank_vouchertype", EmptyUtil.isEmpty(voucherInfo[3]) ? " " : voucherInfo[3]);
                        balAdjustEntry.set("bank_vouchernumber", EmptyUtil.isEmpty(voucherInfo[1]) ? " " : voucherInfo[1]);
                        balAdjustEntry.set("bank_billnumber", EmptyUtil.isEmpty(voucherInfo[2]) ? " " : voucherInfo[2]);
                    }
                    // The source bill type code is turned into a display name through
                    // SourceBillTypeEnum.
                    balAdjustEntry.set("bank_billtype", SourceBillTypeEnum.getName(journal.getString("sourcebilltype")));
                    balAdjustEntry.set("bank_settletype", EmptyUtil.isEmpty(journal.get("settlementtype.name")) ? " " : journal.get("settlementtype.name"));
                    balAdjustEntry.set("bank_settlenumber", EmptyUtil.isEmpty(journal.get("settlementnumber")) ? " " : journal.get("settlementnumber"));
                    balAdjustEntry.set("bank_debitamount", EmptyUtil.isEmpty(journal.get("debitamount")) ? BigDecimal.ZERO : journal.get("debitamount"));
                    balAdjustEntry.set("bank_creditamount", EmptyUtil.isEmpty(journal.get("creditamount")) ? BigDecimal.ZERO : journal.get("creditamount"));
                    balAdjustEntry.set("pddate", journal.get("pddate"));
                    balAdjustEntry.set("avddate", journal.get("avddate"));
                    balAdjustEntry.set("preparationdate", journal.get("preparationdate"));
                    balAdjustEntry.set("sysdate", journal.get("createtime"));
                    balAdjustEntry.set("banksource", EmptyUtil.isEmpty(journal.get("source")) ? " " : journal.get("source"));
                    balAdjustEntry.set("cashier", EmptyUtil.isEmpty(journal.get("cashier.name")) ? " " : journal.get("cashier.name"));
                    balAdjustEntry.set("feepayer", EmptyUtil.isEmpty(journal.get("feepayer")) ? " " : journal.get("feepayer"));
                    // The extra voucher batch and pay number fields are filled only when
                    // isHWProperty() is true, the same condition that added hihn_paynum to the
                    // journal query.
                    if(BalanceAdjustHelper.isHWProperty()){
                        if (voucherInfo != null) {
                            balAdjustEntry.set("hihn_voucherbatchnum", EmptyUtil.isEmpty(voucherInfo[4]) ? " " : voucherInfo[4]);
                        }else {
                            balAdjustEntry.set("hihn_voucherbatchnum", " ");
                        }
                        balAdjustEntry.set("hihn_paynum", EmptyUtil.isEmpty(journal.get("hihn_paynum")) ? " " : journal.get("hihn_paynum"));
                    }
                    // Journal credits and debits are summed from the lines added to bank_entry, in
                    // step with the statement totals above.
                    journalCreditSum = journalCreditSum.add(journal.getBigDecimal("creditamount"));
                    journalDebitSum = journalDebitSum.add(journal.getBigDecimal("debitamount"));
                }


                // Journal balance from doCalc under key "org-account-currency". It is zero when
                // the account and currency had no opening balance or movement.
                BigDecimal journalAmt = journalMap.get(org + "-" + bankAcctId + "-" + currencyId);
                journalAmt = null == journalAmt ? BigDecimal.ZERO : journalAmt;
                // Adjusted journal balance = journal balance + statement credits - statement
                // debits. Example: 1000 + 200 - 50 = 1150.
                staAdjustamt = journalAmt.add(staCreditSum).subtract(staDebitSum);
                balAdjust.set("journalbalamt", journalAmt);
                balAdjust.set("bankgotamt", staCreditSum);
                balAdjust.set("bankpayedamt", staDebitSum);
                balAdjust.set("adjustjournalamt", staAdjustamt);

                // Logs the four journal-side figures for each document.
                logger.info("=======日记账余额：" + journalAmt);
                logger.info("=======企业未收：" + staCreditSum);
                logger.info("=======企业未付：" + staDebitSum);
                logger.info("=======日记账调整后余额金额：" + staAdjustamt);

                // Statement balance from getStatmMap under the same key, or zero when it is
                // missing.
                BigDecimal startbalamt = startbalamtMap.get(org + "-" + bankAcctId + "-" + currencyId);
                startbalamt = null == startbalamt ? BigDecimal.ZERO : startbalamt;
                // Adjusted statement balance = statement balance + journal debits - journal
                // credits. Example: 900 + 300 - 50 = 1150, which matches the journal side in this
                // balanced case.
                journalAdjustamt = startbalamt.add(journalDebitSum).subtract(journalCreditSum);
                balAdjust.set("statmntbalamt", startbalamt);
                balAdjust.set("entprgotamt", journalDebitSum);
                balAdjust.set("entprpayedamt", journalCreditSum);
                balAdjust.set("adjuststatementamt", journalAdjustamt);

                logger.info("=======对账单余额：" + startbalamt);
                logger.info("=======银行未收：" + journalDebitSum);
                logger.info("=======银行未付：" + journalCreditSum);
                logger.info("=======对账单调整后余额金额：" + journalAdjustamt);
                // Every currency that passes the checks adds one document, even when it has no
                // statement or journal lines.
                balAdjusts.add(balAdjust);
            }
        }
        return balAdjusts;
    }

    /**
     * 合并期初
     * @param recPeriodIds
     * @param stmMonthStartMap
     */
    private void calculateInitBalance(Map<Long, Long> recPeriodIds,Map<String, BigDecimal> stmMonthStartMap) {
        // 加载已初始化期初的数据
        QFilter finishInitFilter = new QFilter("isfinishinit","=","1");
        // Scope is the organisations that have a reconciliation start record. An empty key set
        // makes both loads match nothing, and the method returns early.
        QFilter orgFilter = new QFilter("org", "in", recPeriodIds.keySet());
        // Lists the organisations that have a cas_rec_edc record. Init records of other
        // organisations are skipped below with a warning.
        DynamicObject[] recEdcs = BusinessDataServiceHelper.load("cas_rec_edc",
                "id, org, recperiod,startperiod,currentperiod",
                new QFilter[]{orgFilter});
        if(recEdcs == null || recEdcs.length == 0){
            return;
        }
        Set<Long> recEdcOrgIds = new HashSet<>(recEdcs.length);
        for (DynamicObject recEdc : recEdcs) {
            DynamicObject orgDynamic = recEdc.getDynamicObject("org");
            Long orgId = orgDynamic.getLong("id");
            recEdcOrgIds.add(orgId);
        }
        // Only finished reconciliation inits are read. Their bank rows carry the opening statement
        // balance per account and currency.
        DynamicObject[] recInits = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, entrybank, entrybank.bank_currency, initperiod, entrybank.bank_accountbank , entrybank.bank_statementbalance",
                new QFilter[]{orgFilter, finishInitFilter});
        // With no finished init, stmMonthStartMap is left exactly as getStatmMap built it.
        if (recInits == null || recInits.length == 0) {
            return;
        }
        for (DynamicObject recInit : recInits) {
            DynamicObject initPeriod = recInit.getDynamicObject("initperiod");
            if(initPeriod == null){
                continue;
            }
            Long initPeriodId = initPeriod.getLong("id");
            DynamicObject org = recInit.getDynamicObject("org");
            if (org == null){
                continue;
            }
            Long orgId = org.getLong("id");
            // Orgs without a start record are logged and skipped, so none of their init balances
            // are merged.
            if (!recEdcOrgIds.contains(orgId)) {
                logger.warn("=====BalanceCalculateService==the organization didn't init balance of account。");
                continue;
            }
            Long periodId = recPeriodIds.get(orgId);
            // An init counts only if its init period is the org's reconciliation period from
            // cas_rec_edc; inits of other periods are ignored.
            if (periodId == null || !initPeriodId.equals(periodId)) {
                continue;
            }
            DynamicObjectCollection entryBank = recInit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bank : entryBank) {
                DynamicObject bankDynamic = bank.getDynamicObject("bank_accountbank");
                if(bankDynamic == null){
                    continue;
                }
                Long bankId = bankDynamic.getLong("id");
                // Builds the same "org-account-currency" key that getStatmMap uses, so the merged
                // value pairs with that key's statement movement.
                Long currencyId = bank.getDynamicObject("bank_currency").getLong("id");
                String keyStr = orgId + "-" + bankId + "-" + currencyId;
                // Keys already filled from type "3" balance rows keep their value. Example: if the
                // balance table gave 900 and the init row says 850, 900 stays; the 850 is used
                // only when the key is absent.
                if (stmMonthStartMap.containsKey(keyStr)) {
                    continue;
                }
                // The init's bank statement balance is stored as the opening value for this key.
                BigDecimal monthStart = bank.getBigDecimal("bank_statementbalance");
                stmMonthStartMap.put(keyStr, monthStart);
            }
        }
    }
}
