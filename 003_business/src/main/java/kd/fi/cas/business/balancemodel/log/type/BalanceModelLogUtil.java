/*
 * Helpers for writing balance-change log rows and for touching bill rows before balances change. A
 * caller builds an insert statement with getInsertSql and then passes it to executeBatch together
 * with one Object[] per row. executeBatch first overwrites slot 0 of every row with a newly
 * generated id, then runs the batch and fails if the driver reports a different row count. lock
 * resolves the bill table from entity metadata and updates fmodifytime on the given bills in
 * chunks of at most 999 ids. The buildDataInfo overloads and the date helpers only fill beans and
 * format values.
 */
package kd.fi.cas.business.balancemodel.log.type;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.util.DateUtils;

public class BalanceModelLogUtil {
    private static final Log log = LogFactory.getLog(BalanceModelLogUtil.class);

    /**
     * Builds one positional placeholder per field in the same order, so every Object[] passed to
     * executeBatch must follow the order of fields, with the id column first. For example, table t
     * with fields [fid, fbillid] gives "insert into t (fid,fbillid)  values (? , ?)".
     */
    public static String getInsertSql(String table,List<String> fields){
        String fieldstr = StringUtils.join(fields.toArray(),",");
        List<String> values = new ArrayList<>(fields.size());
        fields.forEach(e -> values.add("?"));
        return StringUtils.join(new String[] {"insert into ",table," (",
                fieldstr,")  values (",StringUtils.join(values.toArray()," , "),")"});
    }

    /**
     * A null or empty list returns before any id is generated or any log line is written.
     * Otherwise every row's index 0 is overwritten, so callers need not fill it but must reserve
     * it.
     */
    public static void executeBatch(DBRoute dbRoute, String table, String sql, List<Object[]> values){
        if(CollectionUtils.isEmpty(values) || values.size()==0){
            return;
        }
        log.info("{}executeBatch.values.size:{}","casBalanceModelLog:",values.size());
        // Ids must be assigned before the batch runs, because the statement binds index 0 to the
        // first column.
        doInsertObjFID(table, values);
        int[] result = DB.executeBatch(dbRoute, sql,values);
        // A mismatch between rows submitted and counts returned aborts with a KDBizException that
        // carries both numbers and the statement.
        if(result.length != values.size()){
            throw new KDBizException(String.format(
                    ResManager.loadKDString("sql执行返回的数量与提交的数量不一致，提交(%1$s)返回(%2$s)，保存语句为：(%3$s),记录余额变更日志失败。", "SqlUtil_1", "fi-cas-business"),
                    values.size(), result.length,sql));
        }
    }

    /**
     * Requests exactly values.size() ids from the generator for this table in one call and assigns
     * them by position. Every array must therefore have at least one element.
     */
    private static void doInsertObjFID(String table, List<Object[]> values){
        if(null==values || values.size()<=0){
            return;
        }
        long[] globalIds = DBServiceHelper.genLongIds(table, values.size());
        for(int i = 0;i < values.size();i++){
            if(!CollectionUtils.isEmpty(values)){
                values.get(i)[0] = globalIds[i];
            }
        }
    }

    /**
     * The physical table name is taken as the alias of the entity type registered for the bill
     * type.
     */
    public static String getTable(String billType){
        return EntityMetadataCache.getDataEntityType(billType).getAlias();
    }

    /**
     * Duplicate bill ids are kept and sent as they are. An empty collection issues no update.
     */
    public static void lock(String formid, DBRoute dbRoute, Collection<BillDataInfo> bills){
        if(bills.size()==0){
            return;
        }
        List<Long> ids = new ArrayList<>(bills.size());
        for(BillDataInfo bill:bills){
            ids.add(bill.getBillid());
        }
        lockBills(formid, dbRoute, ids);
    }

    private static void lockBills(String formid, DBRoute dbRoute, List<Long> bills){
        if(bills.size()==0){
            return;
        }
        // Only a warning is logged; larger inputs are still processed, split into several
        // statements.
        if(bills.size()>999){
            log.warn("casBalanceModelLog:bill locked size: "+bills.size());
        }
        // Each statement gets at most 999 ids, which keeps every IN list below 1000 entries. For
        // example, 2500 ids run as three updates of 999, 999 and 502.
        Lists.partition(bills, 999).forEach(subBills->{
            StringBuilder sql = new StringBuilder(String.format("update %1$s set fmodifytime = now() where fid in ",getTable(formid)));
            List<Long> ids = new ArrayList<>(subBills.size());
            for(int i = 0;i < subBills.size();i++){
                // The first id opens the list and later ones add a comma, so three ids give
                // "(?,?,?)" once the closing parenthesis is appended.
                sql.append(i > 0 ? ',' : '(').append('?');
                ids.add(subBills.get(i));
            }
            DB.execute(dbRoute, sql.append(')').toString(), ids.toArray(new Long[0]));
        });
    }

    /**
     * Joins the ids as plain numbers with no quoting or spaces, so [1, 2, 3] becomes "1,2,3".
     */
    public static String getFilter(List<Long> ids){
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * bizDate is stored as the book date. This overload also sets the period, which the
     * OccurDataInfo overload does not.
     */
    public static BillDataInfo buildDataInfo(long billid, String billNo, long orgid, long acctId, long currencyId, BigDecimal debitAmount, BigDecimal creditAmount, Date bizDate, Long period, boolean fromDatabase){
        BillDataInfo datainfo = new BillDataInfo();
        datainfo.setBillid(billid);
        datainfo.setBillNo(billNo);
        datainfo.setOrgid(orgid);
        datainfo.setAcctid(acctId);
        datainfo.setCurrencyid(currencyId);
        datainfo.setCreditamount(creditAmount);
        datainfo.setDebitamount(debitAmount);
        datainfo.setBookdate(bizDate);
        datainfo.setPeriod(period);
        datainfo.setFromDatabase(fromDatabase);
        return datainfo;
    }

    /**
     * Fills the same common fields as the other overload but has no period. It adds the start and
     * end dates and a count instead.
     */
    public static OccurDataInfo buildDataInfo(long billid, String billNo, long orgid, long acctId, long currencyId, BigDecimal debitAmount, BigDecimal creditAmount, Date bizDate,boolean fromDatabase,Date startDate,Date endDate,int count){
        OccurDataInfo datainfo = new OccurDataInfo();
        datainfo.setBillid(billid);
        datainfo.setBillNo(billNo);
        datainfo.setOrgid(orgid);
        datainfo.setAcctid(acctId);
        datainfo.setCurrencyid(currencyId);
        datainfo.setCreditamount(creditAmount);
        datainfo.setDebitamount(debitAmount);
        datainfo.setBookdate(bizDate);
        datainfo.setFromDatabase(fromDatabase);
        datainfo.setStartDate(startDate);
        datainfo.setEndDate(endDate);
        datainfo.setCount(count);
        return datainfo;
    }

    public static Date getNextDay(Date day) {
        return DateUtils.getNextDay(day, 1);
    }
    /**
     * Joins the year, month and day values returned by DateUtils with dots and adds no padding of
     * its own.
     */
    public static String getYearMonthDay(Date day) {
        return StringUtils.join(new Serializable[]{DateUtils.getYear(day), ".", DateUtils.getMonth(day), ".", DateUtils.getDay(day) });
    }

}
