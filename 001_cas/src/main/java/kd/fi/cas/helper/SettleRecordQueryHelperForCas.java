package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up the settle records (ap_settlerecord, ar_settlerecord) that name cash bills. A record
 * names its main bill in the header (mainbillentity, mainbillid) and its assistant bills in the
 * rows of "entry" (billentity, billid). The other filter, when given, narrows the records (for
 * example isvoucher, iswrittenoff, entry.e_hadwrittenoff).
 */
public class SettleRecordQueryHelperForCas {

    private SettleRecordQueryHelperForCas() {
    }

    /** Ids of the settle records whose main bill is one of the bills. */
    public static List<Long> getSettleIdsByMain(String settleEntity, String billEntity, Object[] billIds) {
        return getSettleIdsByMain(settleEntity, billEntity, billIds, null);
    }

    public static List<Long> getSettleIdsByMain(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return column(settleEntity, "id", mainFilter(billEntity, billIds), other);
    }

    /** Ids of the settle records that hold one of the bills as an assistant bill. */
    public static List<Long> getSettleIdsByAsst(String settleEntity, String billEntity, Object[] billIds) {
        return getSettleIdsByAsst(settleEntity, billEntity, billIds, null);
    }

    public static List<Long> getSettleIdsByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return column(settleEntity, "id,entry.billid", asstFilter(billEntity, billIds), other);
    }

    /** The bills, among those given, that are the main bill of some settle record. */
    public static List<Long> getBillIdsByMain(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return column(settleEntity, "mainbillid", mainFilter(billEntity, billIds), other);
    }

    /** The bills, among those given, that are an assistant bill of some settle record. */
    public static List<Long> getBillIdsByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return column(settleEntity, "entry.billid", asstFilter(billEntity, billIds), other);
    }

    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return !getSettleIdsByMain(settleEntity, billEntity, billIds, other).isEmpty();
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter other) {
        return !getSettleIdsByAsst(settleEntity, billEntity, billIds, other).isEmpty();
    }

    /**
     * The settle records (with the fields asked, one row per entry row when entry fields are
     * asked) that name one of the bills as main or assistant bill.
     */
    public static DynamicObject[] getSettleRecords(String settleEntity, String selectFields, String billEntity, Object[] billIds, QFilter other) {
        QFilter filter = mainFilter(billEntity, billIds).or(asstFilter(billEntity, billIds));
        return QueryServiceHelper.query(settleEntity, selectFields, filters(filter, other)).toArray(new DynamicObject[0]);
    }

    private static QFilter mainFilter(String billEntity, Object[] billIds) {
        return new QFilter("mainbillentity", "=", billEntity).and(new QFilter("mainbillid", "in", ids(billIds)));
    }

    private static QFilter asstFilter(String billEntity, Object[] billIds) {
        return new QFilter("entry.billentity", "=", billEntity).and(new QFilter("entry.billid", "in", ids(billIds)));
    }

    private static List<Long> ids(Object[] billIds) {
        List<Long> ids = new ArrayList<>(billIds.length);
        Arrays.stream(billIds).filter(id -> id != null).forEach(id -> ids.add(Long.valueOf(id.toString())));
        return ids;
    }

    private static QFilter[] filters(QFilter filter, QFilter other) {
        return other == null ? new QFilter[]{filter} : new QFilter[]{filter, other};
    }

    /** The distinct values of the first selected field, in the order found. */
    private static List<Long> column(String settleEntity, String selectFields, QFilter filter, QFilter other) {
        String field = selectFields.split(",")[0];
        Set<Long> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, selectFields, filters(filter, other))) {
            values.add(row.getLong(field));
        }
        return new ArrayList<>(values);
    }
}
