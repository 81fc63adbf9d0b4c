/*
 * Checks stored balance records against live sums of the transactions they should reflect, and
 * decides which accounts need their balances recalculated. checkBalance wraps the work, and
 * checkBalanceData builds two maps under the same key of start day, org, account and currency. One
 * map holds the balance records read by queryBalanceData. The other holds transaction totals
 * summed by sumOccurObj from BalanceOccurData. Every balance key whose credit, debit and count
 * disagree with the sums puts its account into the returned recalculation request and clears the
 * result's check flag.
 */
package kd.fi.cas.business.balancemodel.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.util.EmptyUtil;

public class BalanceModelCheckHelper {
    private static final Log log = LogFactory.getLog(BalanceModelCheckHelper.class);
    /**
     * A null request returns a freshly built result without querying anything. Any exception
     * during the check is logged, then rethrown as a KDBizException whose message carries the
     * current request's trace id.
     */
    public static BalanceCheckResult checkBalance(RequestBalanceParameter requestBalanceParameter){
        BalanceCheckResult checkResult = new BalanceCheckResult();
        if (requestBalanceParameter == null){
            return checkResult;
        }
        try {
            checkResult =  checkBalanceData(requestBalanceParameter);
            return checkResult;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("余额检查发生异常，请联系管理员查看日志[traceId:%1$s]。", "BalanceModelCheckHelper_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        }
    }

    /**
     * Only keys present in the balance map are compared, so a transaction group with no balance
     * record is not examined here. The full-refresh branch below is the exception to that.
     */
    private static BalanceCheckResult checkBalanceData(RequestBalanceParameter requestBalanceParameter) {
        // 余额单数据
        Map<String, OccurDataInfo> balanceObjs = getBalanceObjs(requestBalanceParameter);
        // 实时sum发生额
        Map<String, OccurDataInfo> occurObjs = sumOccurObj(requestBalanceParameter);

        BalanceCheckResult result = new BalanceCheckResult();
        // The recalculation request copies the caller's scope except accounts, which are set
        // below.
        result.setReCalObj(new RequestBalanceParameter());
        simpleCopy(result.getReCalObj(), requestBalanceParameter);
        //全量刷新
        if (balanceObjs.size() == 0 && occurObjs.size() > 0){
            result.getReCalObj().setAccountIds(requestBalanceParameter.getAccountIds());
        }else {
            result.getReCalObj().setAccountIds(new HashSet<>(16));
        }

        for (Map.Entry<String, OccurDataInfo> entry : balanceObjs.entrySet()) {
            String key = entry.getKey();
            OccurDataInfo balanceObj = entry.getValue();
            // A balance key with no matching transaction group is compared against an empty
            // OccurDataInfo.
            OccurDataInfo occurObj = occurObjs.get(key) == null ? new OccurDataInfo() : occurObjs.get(key);

            if (!isSame(balanceObj, occurObj)){
                //如果不一致   添加当前应该被刷新的账号 用于后续计算
                result.getReCalObj().getAccountIds().add(balanceObj.getAcctid());
                result.setCheckOk(false);
            }
        }
        return result;
    }

    private static void simpleCopy(RequestBalanceParameter target, RequestBalanceParameter source) {
        target.setOrgId(source.getOrgId());
        target.setCurrencyId(source.getCurrencyId());
        target.setStartDate(source.getStartDate());
        target.setEndDate(source.getEndDate());
        target.setType(source.getType());
        target.setReset(source.isReset());
        target.setRecomputeCurrent(source.getRecomputeCurrent());
    }

    /**
     * Rows are grouped by getKey into sets, so entries that are equal under OccurDataInfo.equals
     * collapse into one and are counted once. Org, account and currency come from any member of
     * the group, since the key makes them the same for all. For example, two rows with credit 30
     * and 20 give credit 50 and count 2.
     */
    private static Map<String, OccurDataInfo> sumOccurObj(RequestBalanceParameter requestBalanceParameter) {
        // 按 日期/组织/账户/币别 分组汇总发生额和笔数
        Map<String, Set<OccurDataInfo>> occurObjs = BalanceOccurData.getInstance().buildOccurDatas(requestBalanceParameter)
                .stream()
                .collect(Collectors.groupingBy(e -> getKey(e), Collectors.mapping(o1 -> o1, Collectors.toSet())));
        Map<String, OccurDataInfo> returns = new HashMap<>(occurObjs.size());
        for (Map.Entry<String, Set<OccurDataInfo>> entry : occurObjs.entrySet()) {
            OccurDataInfo sumdata = new OccurDataInfo();
            Set<OccurDataInfo> datas = entry.getValue();

            sumdata.setOrgid(datas.iterator().next().getOrgid());
            sumdata.setAcctid(datas.iterator().next().getAcctid());
            sumdata.setCurrencyid(datas.iterator().next().getCurrencyid());
            // Count is the number of distinct rows in the group, matched against the balance
            // record's stroke.
            sumdata.setCount(0);

            for (OccurDataInfo data : datas) {
                sumdata.setCreditamount(sumdata.getCreditamount().add(data.getCreditamount()));
                sumdata.setDebitamount(sumdata.getDebitamount().add(data.getDebitamount()));
                sumdata.setCount(sumdata.getCount() + 1);
            }
            returns.put(entry.getKey(), sumdata);
        }
        return returns;
    }

    /**
     * compareTo is used instead of equals, so amounts that differ only in scale count as the same.
     * For example, 100.0 matches 100.00, but a count of 2 against 3 does not.
     */
    private static boolean isSame(OccurDataInfo balanceObj, OccurDataInfo occurObj) {
        return balanceObj.getCreditamount().compareTo(occurObj.getCreditamount()) == 0
                && balanceObj.getDebitamount().compareTo(occurObj.getDebitamount()) == 0
                && balanceObj.getCount() == occurObj.getCount();
    }

    /**
     * Selects balance records whose span covers the whole requested range. For example, a request
     * from 1 to 31 March needs startdate on or before 1 March and enddate on or after 1 April. The
     * account and currency filters apply only when those values are given.
     */
    private static DataSet queryBalanceData(RequestBalanceParameter requestBalanceParameter) {
        QFilter filters = new QFilter("startdate", "<=", requestBalanceParameter.getStartDate());
        filters.and(new QFilter("enddate", ">=", BalanceModelLogUtil.getNextDay(requestBalanceParameter.getEndDate())));
        filters.and(new QFilter("org", "=", requestBalanceParameter.getOrgId()));
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getAccountIds())){
            filters.and(new QFilter("account", "in", requestBalanceParameter.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getCurrencyId())){
            filters.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }
        String selFields = "org,account,currency,stroke,payamount,revenueamount,startdate,enddate";
        return QueryServiceHelper.queryDataSet("BalanceModelCheckHelper", getBalanceFormId(requestBalanceParameter.getType()),
                selFields, filters.toArray(), null);
    }

    /**
     * Maps the type code to the balance entity, using the same codes as BalanceOccurData: "1"
     * cash, "2" journal and "3" state. Any other code yields null.
     */
    private static String getBalanceFormId(String type) {
        switch (type){
            case "1":
                return BalanceModelMeta.CASH.getMetaName();
            case "2":
                return BalanceModelMeta.JOURNAL.getMetaName();
            case "3":
                return BalanceModelMeta.STATE.getMetaName();
            default:
                return null;
        }
    }

    /**
     * A later row with the same key replaces an earlier one in the map. The DataSet is closed by
     * try-with-resources even if mapping a row fails.
     */
    private static Map<String, OccurDataInfo> getBalanceObjs(RequestBalanceParameter requestBalanceParameter){
        Map<String, OccurDataInfo> returns = new HashMap<>(16);
        try(DataSet balanceData = queryBalanceData(requestBalanceParameter)){
            for (Row row : balanceData) {
                OccurDataInfo occurInfo = getInfoObj(row);
                returns.put(getKey(occurInfo), occurInfo);
            }
        }
        return returns;
    }

    /**
     * Joins the day of the start date, org, account and currency with "!", so both maps line up on
     * these four parts.
     */
    private static String getKey(OccurDataInfo dataInfo){
        return StringUtils.join(BalanceModelLogUtil.getYearMonthDay(dataInfo.getStartDate())
                , "!",
                dataInfo.getOrgid(),
                "!",
                dataInfo.getAcctid(),
                "!",
                dataInfo.getCurrencyid());
    }

    /**
     * payamount and revenueamount take the argument positions that the transaction side fills with
     * debit and credit. stroke takes the position where each transaction passes 1, and the
     * record's own startdate fills the date slot that getKey reads.
     */
    private static OccurDataInfo getInfoObj(Row row) {
        return BalanceModelLogUtil.buildDataInfo(0
                , ""
                , row.getLong("org")
                , row.getLong("account")
                , row.getLong("currency")
                , row.getBigDecimal("payamount")
                , row.getBigDecimal("revenueamount")
                , null
                , true
                , row.getDate("startdate")
                , row.getDate("enddate")
                , row.getInteger("stroke").intValue());
    }
}
