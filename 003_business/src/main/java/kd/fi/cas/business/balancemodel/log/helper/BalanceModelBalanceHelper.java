/*
 * Builds opening-balance DataSets for bank or cash accounts and writes balance model log records
 * for reconciliation-init and reset-initial-balance bills. buildBalanceDataSet asks the
 * calculate-balance service for balances and turns them into rows with buildDataSet. It then adds
 * journal movements summed by getRangeJournal from the start of the accounting period up to the
 * start date. Both row sets use the same org, account, currency and balance columns, so they can
 * be unioned. reset picks resetStateLog or resetJournalLog by type, and resetStatement and
 * resetJournal report which orgs or accounts have had their initial balances reset.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class BalanceModelBalanceHelper {
    private static Log logger = LogFactory.getLog(BalanceModelBalanceHelper.class);
    /**
     * Compared with the type string in resetJournal to decide whether entries are read through
     * their bank account or their cash account.
     */
    private static final String TYPE_JOURNAL = "2";

    /**
     * 获取截至当前 日流水期初余额
     */
    public DataSet buildBalanceDataSet(BalanceType type, Long orgId, Set<Long> acctBankId, Long currencyId, Date startDate, Date endDate) {
        // The type value is set on the parameter and is also passed again as the second argument
        // of getBalances.
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgId(orgId);
        param.setAccountIds(acctBankId);
        param.setCurrencyId(currencyId);
        param.setType(type.getValue());
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
        DataSet journalDs = null;
        try {
            // balanceDs is null, not an empty set, when the service returns a null or empty map.
            DataSet balanceDs = buildDataSet(calculateBalanceService.getBalances(param, type.getValue()));
            // 加载开始日期所在期间起至开始日期前的日流水数据
            DynamicObject peirod = PeriodHelper.getPeriodByDate(orgId, startDate);
            // When no period contains startDate, the journal part is skipped and only the service
            // balances are returned. Otherwise journals from the period's begin date (inclusive)
            // to startDate (exclusive) are summed.
            if (peirod != null) {
                journalDs = getRangeJournal(type, orgId, acctBankId, currencyId, peirod.getDate("begindate"), startDate);
            }

            // If both parts are null or empty, balanceDs is returned and may be null, so callers
            // must handle a null result.
            if (journalDs == null || journalDs.isEmpty()) {
                return balanceDs;
            } else {
                if (balanceDs == null || balanceDs.isEmpty()) {
                    return journalDs;
                } else {
                    // The union relies on both sets having the same four columns in the same order
                    // and with the same types.
                    return journalDs.union(balanceDs);
                }
            }
        } catch (Exception e) {
            // The full exception goes only to the log, at info level. The user sees a generic
            // message with the trace id that locates it.
            logger.info("{}buildBalanceDataSet_error{}", "casBalanceModelLog:", e);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("报表查询发生异常，请联系管理员查看日志[traceId:%1$s]。", "BalanceModelQueryHelper_1", "fi-cas-business",
                            new Object[]{RequestContext.get().getTraceId()})));
        }
    }

    /**
     * Column order org, account, currency, balance matches the select list in getRangeJournal,
     * which the union in buildBalanceDataSet needs. The 20 is only an initial list capacity.
     */
    private RowMeta getRowMeta() {
        List<Field> field = new ArrayList<>(20);
        field.add(new Field("org", DataType.LongType));
        field.add(new Field("account", DataType.LongType));
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("balance", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[]{}));
    }

    private DataSet buildDataSet(Map<String, ResponseBalance> balances) {
        // Returns null for a null or empty map; buildBalanceDataSet treats null as "no balances".
        if (balances == null || balances.size() == 0) return null;
        RowMeta rowMeta = getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Object[]> rowValues = new ArrayList<>();
        for (Map.Entry<String, ResponseBalance> balance : balances.entrySet()) {
            // The key holds org, account and currency joined by "_". It needs at least three
            // parts, or indexing throws. Each part goes into its row as a Long.
            String[] key = balance.getKey().split("_");// 分别是org account currency
            ResponseBalance datas = balance.getValue();
            // Each Balance in a response gives one row, so one key with several balances gives
            // several rows with the same org, account and currency.
            for (Balance bal : datas.getBalances()) {
                Object[] rowData = new Object[fields.length];
                // Each column is filled by its field name, so the key parts and the balance land
                // in the right slots whatever the field order.
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    switch (name) {
                        case "org":
                            rowData[i] = Long.valueOf(key[0]);
                            break;
                        case "account":
                            rowData[i] = Long.valueOf(key[1]);
                            break;
                        case "currency":
                            rowData[i] = Long.valueOf(key[2]);
                            break;
                        case "balance":
                            // The balance column takes the month-start amount of each Balance.
                            rowData[i] = bal.getMonthStart();
                            break;
                        default:
                            rowData[i] = null;
                            break;
                    }
                }
                rowValues.add(rowData);
            }
        }
        // The DataSet is created with a freshly built RowMeta that has the same fields as the one
        // used to size the rows.
        return Algo.create("cas.BalanceModelBalanceHelper.buildDataSet").createDataSet(rowValues, getRowMeta());
    }

    /**
     * 根据条件查询开始日期(startDate)前截至最近一次的日流水，并按照 公司，银行账户（现金账户），币种分组 对交易金额进行汇总。
     * <p>查询条件 1:公司，2:银行账户或现金账户，3:币种，4:记账日期在 beginDate（含）与 endDate（不含）之间
     *
     * @param type       余额类型，现金时查询现金日记账，否则查询银行日记账
     * @param orgId      公司
     * @param acctBankId 账户
     * @param currencyId 币种
     * @param beginDate  开始日期，可为空
     * @param endDate    截止日期（不含）
     * @return 汇总后的日流水数据
     */
    private DataSet getRangeJournal(BalanceType type, Long orgId, Set<Long> acctBankId, Long currencyId, Date beginDate, Date endDate) {

        // The balance type chooses both the account field and the journal entity queried below, so
        // the two always agree.
        String accountField = type == BalanceType.CASH ? "accountcash.id" : "accountbank.id";

        // endDate is exclusive. For example, with beginDate on the 1st and endDate on the 15th,
        // entries booked on the 1st through the 14th are summed.
        QFilter filter = new QFilter("org.id", "=", orgId)
                .and("bookdate", "<", endDate);
        // Without beginDate, every matching journal entry booked before endDate is summed.
        if (beginDate != null) {
            filter.and("bookdate", ">=", beginDate);
        }
        // A null account set or currency id puts no limit on that dimension.
        if (acctBankId != null) {
            filter = filter.and(new QFilter(accountField, "in", acctBankId));
        }
        if (currencyId != null) {
            filter = filter.and(new QFilter("currency.id", "=", currencyId));
        }

        // Debit less credit is summed per org, account and currency group, in the columns of the
        // balance rows (buildDataSet) that it is joined with.
        return QueryServiceHelper.queryDataSet("bankJournal",
                type == BalanceType.CASH ? "cas_cashjournal" : "cas_bankjournal",
                "org.id org," + accountField + " account,currency.id currency,debitamount-creditamount balance",
                filter.toArray(),
                null)
                .groupBy(new String[]{"org", "account", "currency"})
                .sum("balance").finish();
    }

    /**
     * 获取初始化后，已经重置信息的组织
     */
    public static Map<Long, DynamicObject> resetStatement(Set<Long> orgIds) throws Exception {
        Map<Long, DynamicObject> result = new HashMap<>(64);
        try {
            Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
            // Maps each org to the recperiod of its cas_rec_edc record. If an org has several
            // records, the last one loaded wins.
            DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc",
                    "org, recperiod", new QFilter[] {
                            new QFilter("org", "in", orgIds)
                    });
            for (DynamicObject initState : initStates) {
                DynamicObject org = initState.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject recPeriod = initState.getDynamicObject("recperiod");
                orgPeriods.put(orgId, recPeriod);
            }
            // With no records for the given orgs, the init bills are not queried and an empty map
            // is returned.
            if (orgPeriods.size() == 0) {
                return result;
            }
            // Only finished (isfinishinit = 1) init bills of orgs that have a recperiod are
            // loaded.
            DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
                    "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, " +
                            "entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg," +
                            " entrybank.bank_statementbalance", new QFilter[] {
                            new QFilter("org", "in", orgPeriods.keySet()),
                            new QFilter("isfinishinit", "=", "1")
                    });
            for (DynamicObject row : casRecInit) {
                DynamicObject org = row.getDynamicObject("org");
                Long orgId = org.getLong("id");
                Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
                DynamicObject period = orgPeriods.get(orgId);
                if (period == null || EmptyUtil.isEmpty(period)) {
                    continue;
                }
                Long periodId = period.getLong("id");
                // An org is kept only when its init bill's init period is its recperiod. For
                // example, recperiod id 100 with initperiod id 100 is kept, while initperiod 101
                // is skipped. The map value is the recperiod object.
                if (periodId.compareTo(initPeriodId) == 0) {
                    result.put(orgId, period);
                }
            }
            return result;
        } catch (Exception e) {
            // Logged here and rethrown unchanged, so the caller still gets the original exception.
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * 获取重置初始余额信息的业务
     *
     * @param type 余额类型，2:银行日记账
     */
    public static Map<String, Boolean> resetJournal(Set<Long> orgIds, String type) throws Exception {
        // Only the presence of a key matters; every value put is TRUE.
        Map<String, Boolean> result = new HashMap<>(64);
        try {
            QFilter qOrg = new QFilter("org", "in", orgIds);
            // Only audited reset bills count, filtered further to bank or cash entries below.
            QFilter qStatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            QFilter qType = new QFilter("entryentity.type", "=", "bank");
            // The CASH type selects cash entries; every other type selects bank entries.
            if (BalanceType.CASH.getValue().equals(type)) {
                qType = new QFilter("entryentity.type", "=", "cash");
            }
            DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load("cas_resetinitbalance",
                    "id, billno, org, resetinitbalperiod,modifytime, entryentity, entryentity.bank_accountbank, " +
                            "entryentity.initbalance, entryentity.cash_accountcash, entryentity.currency, entryentity.discarded", new QFilter[] {qOrg,qStatus,qType});
            for (DynamicObject rib : resetInitBalance) {
                DynamicObject org = rib.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject resetPeriod = rib.getDynamicObject("resetinitbalperiod");
                Long resetPeriodId = resetPeriod.getLong("id");
                DynamicObjectCollection entryEntities = rib.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntities) {
                    Boolean discard = entry.getBoolean("discarded");
                    // Discarded entries never produce a key.
                    if (discard) {
                        continue;
                    }
                    Long account = null;
                    // Only TYPE_JOURNAL ("2") reads the bank account field. Any other type reads the
                    // cash account field.
                    if (TYPE_JOURNAL.equals(type)) {
                        DynamicObject bank = entry.getDynamicObject("bank_accountbank");
                        if (bank == null || EmptyUtil.isEmpty(bank)) {
                            continue;
                        }
                        account = bank.getLong("id");
                    } else {
                        DynamicObject cash = entry.getDynamicObject("cash_accountcash");
                        if (cash == null || EmptyUtil.isEmpty(cash)) {
                            continue;
                        }
                        account = cash.getLong("id");
                    }
                    DynamicObject currency = entry.getDynamicObject("currency");
                    // Entries without an account or a currency are skipped, because the key needs
                    // both.
                    if (currency == null || EmptyUtil.isEmpty(currency)) {
                        continue;
                    }
                    Long currencyId = currency.getLong("id");
                    // The key joins type, org, account, currency and reset period in that order.
                    // Entries that repeat all five collapse into one key.
                    String key = StringUtils.joinKeyString("_", new Object[]{type, orgId, account, currencyId, resetPeriodId});
                    result.put(key, Boolean.TRUE);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * The STATE type logs reconciliation-init bills; every other type logs reset-initial-balance
     * bills of the journal or cash kind.
     */
    public static void reset(String type, Set<Long> resetOrgIds, Date startDate) throws Exception{
        try {
            if (BalanceType.STATE.getValue().equals(type)) {
                resetStateLog(resetOrgIds, startDate);
            } else {
                resetJournalLog(type, resetOrgIds, startDate);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed here, so callers never receive an exception from
            // reset despite the throws clause.
            logger.error("余额模型升级时，执行重置信息记录失败，失败信息：\n", e);
        }
    }

    private static void resetStateLog(Set<Long> resetOrgIds, Date startDate) {
        // Only finished init bills of the given orgs are loaded.
        QFilter qFilter = new QFilter("org", "in", resetOrgIds).and(new QFilter("isfinishinit", "=", "1"));
        // With a start date, the query also bounds the init period's begin and end dates by the
        // formatted start date. The loop below then narrows the result to an exact begin-date
        // match.
        if (startDate != null) {
            qFilter.and("initperiod.begindate", ">=", DateUtils.getDataFormat(startDate, true));
            qFilter.and("initperiod.enddate", ">=", DateUtils.getDataFormat(startDate, false));
        }
        // Sorting by id ascending makes the log records follow bill id order.
        DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, " +
                        "entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg," +
                        " entrybank.bank_statementbalance", new QFilter[] {qFilter}, "id ASC");
        if (startDate != null) {
            List<DynamicObject> saveObject = new ArrayList<>(casRecInit.length);
            for (DynamicObject casRec : casRecInit) {
                DynamicObject initPeriod = casRec.getDynamicObject("initperiod");
                Date periodDate = DateUtils.getDataFormat(initPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate, true);
                // A bill is kept only when its init period begins on the same formatted day as
                // startDate. Other periods that passed the query's lower bounds are dropped.
                if (periodDate.getTime() == delStartDate.getTime()) {
                    saveObject.add(casRec);
                }
            }
            // When no bill matches, nothing is logged.
            if (saveObject.size() > 0) {
                BalanceModelLogHelper.doBalanceModelLog(saveObject.toArray(new DynamicObject[] {}), OperateType.ADD);
            }
        } else {
            // Without a start date, every loaded finished init bill of the orgs is logged.
            BalanceModelLogHelper.doBalanceModelLog(casRecInit, OperateType.ADD);
        }
    }

    private static void resetJournalLog(String type, Set<Long> resetOrgIds, Date startDate) {
        QFilter qOrg = new QFilter("org", "in", resetOrgIds);
        QFilter qStatus = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // The entry conditions (not discarded, matching type) limit which bills are loaded. The
        // loaded entry collections are trimmed again below.
        QFilter qDiscard = new QFilter("entryentity.discarded", "=", "0");
        String typeName = "";
        // JOURNAL selects bank entries; any other type selects cash entries.
        if (BalanceType.JOURNAL.getValue().equals(type)) {
            qDiscard.and(new QFilter("entryentity.type", "=", "bank"));
            typeName = "bank";
        } else {
            qDiscard.and(new QFilter("entryentity.type", "=", "cash"));
            typeName = "cash";
        }
        QFilter qFilter = qOrg.and(qStatus).and(qDiscard);
        DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load("cas_resetinitbalance",
                "id, billno, org, resetinitbalperiod,modifytime,entryentity.bank_accountbank, " +
                        "entryentity.initbalance, entryentity.cash_accountcash, entryentity.currency," +
                        " entryentity.discarded, entryentity.type", new QFilter[] {qFilter}, "id ASC");
        List<DynamicObject> addObjects = new ArrayList<>(resetInitBalance.length);
        for (DynamicObject dynamicObject : resetInitBalance) {
            // With a start date, only bills whose reset period begins on the same formatted day as
            // startDate are collected. Other bills are skipped before their entries are trimmed.
            if (startDate != null) {
                DynamicObject resetInitBalPeriod = dynamicObject.getDynamicObject("resetinitbalperiod");
                Date periodStart = DateUtils.getDataFormat(resetInitBalPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate, true);
                if (periodStart.getTime() != delStartDate.getTime()) {
                    continue;
                } else {
                    addObjects.add(dynamicObject);
                }
            }
            // 移除类型不符或已废弃的分录
            DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The lambda needs an effectively final copy of typeName.
            String finalTypeName = typeName;
            List<DynamicObject> remove = entity.stream()
                .filter(o -> !o.getString("type").equals(finalTypeName) || o.getBoolean("discarded"))
                .collect(Collectors.toList());
            // Entries are removed from the loaded objects in place, so whichever array is logged
            // below carries only non-discarded entries of the chosen type.
            entity.removeAll(remove);
        }
        // Without a start date no bill is collected, and the whole loaded array is logged instead.
        if (addObjects.size() > 0) {
            BalanceModelLogHelper.doBalanceModelLog(addObjects.toArray(new DynamicObject[] {}), OperateType.ADD);
        } else if (startDate == null) {
            // When a start date is given but no bill matches it, neither branch runs and nothing
            // is logged.
            BalanceModelLogHelper.doBalanceModelLog(resetInitBalance, OperateType.ADD);
        }
    }

}
