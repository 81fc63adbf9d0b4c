/*
 * Loads the individual transactions for a balance check from the cash journal, the bank journal or
 * the bank statement, chosen by the request's type code. Each row becomes one OccurDataInfo with a
 * count of 1, and BalanceModelCheckHelper groups and sums these against stored balances. All three
 * queries share the date, org, optional account and optional currency filters. They rename their
 * columns to one set of aliases, so a single mapper reads every source.
 */
package kd.fi.cas.business.balancemodel.check;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;

public class BalanceOccurData {

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once. The instance keeps no fields, so callers
     * share it without coordination.
     */
    static class Singleton{
        private static BalanceOccurData instance = new BalanceOccurData();
    }

    public static BalanceOccurData getInstance(){
        return Singleton.instance;
    }

    /**
     * Produces one entry per returned row, with no grouping. The DataSet is closed by
     * try-with-resources after iteration or on failure.
     */
    public Collection<OccurDataInfo> buildOccurDatas(RequestBalanceParameter requestBalanceParameter){
        Collection<OccurDataInfo> returns = new ArrayList<>();
        try(DataSet datas = queryOccurDatas(requestBalanceParameter)){
            for (Row row : datas) {
                returns.add(getInfoObj(row, requestBalanceParameter));
            }
        }
        return returns;
    }

    /**
     * The type codes match getBalanceFormId in BalanceModelCheckHelper. Any other code yields
     * null.
     */
    private DataSet queryOccurDatas(RequestBalanceParameter requestBalanceParameter) {
        switch (requestBalanceParameter.getType()){
            case "1":
                return queryCash(requestBalanceParameter);
            case "2":
                return queryBankJ(requestBalanceParameter);
            case "3":
                return queryBankS(requestBalanceParameter);
            default:
                return null;
        }
    }

    /**
     * The date range is half-open up to the day after the end date, so bookings at any time on the
     * end day are included. For example, an end of 31 March becomes bookdate < 1 April. Cash
     * entries filter accounts on accountcash.
     */
    private DataSet queryCash(RequestBalanceParameter requestBalanceParameter) {
        QFilter filters = new QFilter("bookdate", ">=", requestBalanceParameter.getStartDate());
        filters.and(new QFilter("bookdate", "<", BalanceModelLogUtil.getNextDay(requestBalanceParameter.getEndDate())));
        filters.and(new QFilter("org", "=", requestBalanceParameter.getOrgId()));

        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getAccountIds())){
            filters.and(new QFilter("accountcash", "in", requestBalanceParameter.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getCurrencyId())){
            filters.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }

        // The aliases billid, orgid, acctid, currencyid and bizdate are the names getInfoObj
        // reads. The constant period column is selected but not read there.
        return QueryServiceHelper.queryDataSet("queryCash", "cas_cashjournal",
                "id billid ," +
                        "billno billno ," +
                        "org orgid," +
                        "accountcash acctid," +
                        "currency currencyid," +
                        "debitamount debitamount, " +
                        "creditamount creditamount," +
                        "bookdate bizdate, " +
                        "0 period ",
                filters.toArray(), null);
    }
    /**
     * Same filters as queryCash, but the source is the bank journal and accounts are matched on
     * accountbank.
     */
    private DataSet queryBankJ(RequestBalanceParameter requestBalanceParameter) {
        QFilter filters = new QFilter("bookdate", ">=", requestBalanceParameter.getStartDate());
        filters.and(new QFilter("bookdate", "<", BalanceModelLogUtil.getNextDay(requestBalanceParameter.getEndDate())));
        filters.and(new QFilter("org", "=", requestBalanceParameter.getOrgId()));

        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getAccountIds())){
            filters.and(new QFilter("accountbank", "in", requestBalanceParameter.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getCurrencyId())){
            filters.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }

        return QueryServiceHelper.queryDataSet("queryBankJ", "cas_bankjournal",
                "id billid ," +
                        "billno billno ," +
                        "org orgid," +
                        "accountbank acctid," +
                        "currency currencyid," +
                        "debitamount debitamount, " +
                        "creditamount creditamount," +
                        "bookdate bizdate, " +
                        "0 period ",
                filters.toArray(), null);
    }
    /**
     * Bank statement rows are filtered on bizdate instead of bookdate, with the same half-open
     * range ending at the day after the end date.
     */
    private DataSet queryBankS(RequestBalanceParameter requestBalanceParameter) {
        QFilter filters = new QFilter("bizdate", ">=", requestBalanceParameter.getStartDate());
        filters.and(new QFilter("bizdate", "<", BalanceModelLogUtil.getNextDay(requestBalanceParameter.getEndDate())));
        filters.and(new QFilter("org", "=", requestBalanceParameter.getOrgId()));

        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getAccountIds())){
            filters.and(new QFilter("accountbank", "in", requestBalanceParameter.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getCurrencyId())){
            filters.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }

        return QueryServiceHelper.queryDataSet("queryBankJ", "cas_bankstatement",
                "id billid ," +
                        "billno billno ," +
                        "org orgid," +
                        "accountbank acctid," +
                        "currency currencyid," +
                        "debitamount debitamount, " +
                        "creditamount creditamount," +
                        "bizdate bizdate, " +
                        "0 period ",
                filters.toArray(), null);
    }

    /**
     * Each row carries count 1, so the summed count equals the number of distinct rows and can be
     * compared with a balance record's stroke. The request's start and end dates are passed in
     * place of the row's own dates, so all transactions in one request fall under the key day of
     * the request start.
     */
    private OccurDataInfo getInfoObj(Row row, RequestBalanceParameter requestBalanceParameter) {
        return BalanceModelLogUtil.buildDataInfo(row.getLong("billid")
                                                , row.getString("billno")
                                                , row.getLong("orgid")
                                                , row.getLong("acctid")
                                                , row.getLong("currencyid")
                                                , row.getBigDecimal("debitamount")
                                                , row.getBigDecimal("creditamount")
                                                , row.getDate("bizdate")
                                                , true
                                                , requestBalanceParameter.getStartDate()
                                                , requestBalanceParameter.getEndDate()
                                                , 1);
    }
}
