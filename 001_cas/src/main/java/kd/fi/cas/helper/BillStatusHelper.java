/*
 * Reads the stored billstatus of bills by id with one query per call. batchIdToStatus maps each
 * found id to its status; isRightStatusBatch asks the database only for ids already in the wanted
 * status, then keeps the caller's ids, in their given order and type, whose long value came back.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The stored status (billstatus) of bills.
 */
public class BillStatusHelper {

    private BillStatusHelper() {
    }

    /**
     * Ids with no stored row get no key in the result.
     */
    public static Map<Long, String> batchIdToStatus(String entity, List<Long> ids) {
        Map<Long, String> statusMap = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, billstatus", new QFilter[]{new QFilter("id", "in", ids)})) {
            statusMap.put(row.getLong("id"), row.getString("billstatus"));
        }
        return statusMap;
    }

    /**
     * The given ids (as given) whose stored status is the one asked.
     */
    public static List<Object> isRightStatusBatch(String entity, Set<Object> ids, BillStatusEnum status) {
        List<Object> rightIds = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("billstatus", "=", status.getValue()));
        List<Long> found = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
            found.add(row.getLong("id"));
        }
        for (Object id : ids) {
            // Ids are matched by their text as a long, so a String "12" and a Long 12 both match a
            // found 12; null ids are skipped, and non-numeric text throws NumberFormatException.
            if (id != null && found.contains(Long.valueOf(String.valueOf(id)))) {
                rightIds.add(id);
            }
        }
        return rightIds;
    }
}
