// Stand-in for the platform: the draft application's lock service, a ledger of locked amounts per draft (entity cdm_draftbill_log).
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * A request is a JSON list of {sourceBillId, sourceBillType, billId (the draft), dealAmount,
 * billTrade}. The answer is a JSON list with one lock result per source bill: {sourceBillId,
 * success, billIdLogIdMap (draft id to log id), billIdDiffAmountMap (draft id to the change of
 * its locked amount)}. A draft's amount is the "amount" of its cdm_draftbillf7 record, when the
 * store has one; a lock that would take more than the amount not locked by other bills fails,
 * and then nothing of that source bill is locked. The ledger is the other application's: its
 * changes commit on their own, whatever becomes of the caller's transaction. A log keeps the
 * request's operateType and billTradeStatus.
 */
public final class LockDraftService {
    static final String LOG = "cdm_draftbill_log";

    private LockDraftService() {
    }

    public static synchronized String lockBillsByLog(String json) {
        try (TXHandle tx = TX.requiresNew()) {
            return lock(json);
        }
    }

    private static String lock(String json) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<Long, List<JSONObject>> group : bySource(json).entrySet()) {
            Long sourceBillId = group.getKey();
            Map<Long, Long> logIds = new LinkedHashMap<>();
            Map<Long, BigDecimal> diffs = new LinkedHashMap<>();
            boolean success = true;
            for (JSONObject item : group.getValue()) {
                long draftId = item.getLongValue("billId");
                BigDecimal deal = item.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : item.getBigDecimal("dealAmount");
                DynamicObject draft = Store.get().loadById("cdm_draftbillf7", draftId);
                if (draft != null && lockedByOthers(draftId, sourceBillId).add(deal).compareTo(draft.getBigDecimal("amount")) > 0) {
                    success = false;
                }
            }
            if (success) {
                for (JSONObject item : group.getValue()) {
                    long draftId = item.getLongValue("billId");
                    BigDecimal deal = item.getBigDecimal("dealAmount") == null ? BigDecimal.ZERO : item.getBigDecimal("dealAmount");
                    DynamicObject log = liveLog(sourceBillId, draftId);
                    if (log == null) {
                        log = new DynamicObject(Store.get().type(LOG));
                        log.set("sourcebillid", sourceBillId);
                        log.set("sourcebilltype", item.getString("sourceBillType"));
                        log.set("draftid", draftId);
                        log.set("billtrade", item.getString("billTrade"));
                        log.set("deleteflag", "0");
                    }
                    diffs.put(draftId, deal.subtract(log.getBigDecimal("dealamount")));
                    log.set("dealamount", deal);
                    log.set("lockedamount", deal);
                    log.set("operatetype", item.getString("operateType"));
                    log.set("billtradestatus", item.getString("billTradeStatus"));
                    DynamicObject draft = Store.get().loadById("cdm_draftbillf7", draftId);
                    if (draft != null) {
                        log.set("availableamount", draft.getBigDecimal("amount").subtract(lockedByOthers(draftId, sourceBillId)).subtract(deal));
                    }
                    Store.get().save(new DynamicObject[] {log});
                    logIds.put(draftId, (Long) log.getPkValue());
                }
            }
            results.add(result(sourceBillId, success, logIds, diffs));
        }
        return JSON.toJSONString(results);
    }

    /** Releases the locks of the listed source bills on the listed drafts (their logs are marked deleted). */
    public static synchronized String updateBillsByLog(String json) {
        try (TXHandle tx = TX.requiresNew()) {
            return release(json);
        }
    }

    private static String release(String json) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map.Entry<Long, List<JSONObject>> group : bySource(json).entrySet()) {
            Map<Long, Long> logIds = new LinkedHashMap<>();
            Map<Long, BigDecimal> diffs = new LinkedHashMap<>();
            for (JSONObject item : group.getValue()) {
                long draftId = item.getLongValue("billId");
                DynamicObject log = liveLog(group.getKey(), draftId);
                if (log != null) {
                    diffs.put(draftId, log.getBigDecimal("lockedamount").negate());
                    log.set("deleteflag", "1");
                    log.set("lockedamount", BigDecimal.ZERO);
                    Store.get().save(new DynamicObject[] {log});
                    logIds.put(draftId, (Long) log.getPkValue());
                }
            }
            results.add(result(group.getKey(), true, logIds, diffs));
        }
        return JSON.toJSONString(results);
    }

    private static Map<Long, List<JSONObject>> bySource(String json) {
        Map<Long, List<JSONObject>> out = new LinkedHashMap<>();
        JSONArray items = JSON.parseArray(json);
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            out.computeIfAbsent(item.getLong("sourceBillId"), k -> new ArrayList<>()).add(item);
        }
        return out;
    }

    private static DynamicObject liveLog(Long sourceBillId, long draftId) {
        QFilter filter = new QFilter("sourcebillid", "=", sourceBillId).and(new QFilter("draftid", "=", draftId)).and(new QFilter("deleteflag", "=", "0"));
        List<DynamicObject> logs = Store.get().load(LOG, new QFilter[] {filter}, "id");
        return logs.isEmpty() ? null : logs.get(0);
    }

    private static BigDecimal lockedByOthers(long draftId, Long sourceBillId) {
        BigDecimal sum = BigDecimal.ZERO;
        QFilter filter = new QFilter("draftid", "=", draftId).and(new QFilter("deleteflag", "=", "0"));
        for (DynamicObject log : Store.get().load(LOG, new QFilter[] {filter}, null)) {
            if (log.getLong("sourcebillid") != sourceBillId) {
                sum = sum.add(log.getBigDecimal("lockedamount"));
            }
        }
        return sum;
    }

    private static Map<String, Object> result(Long sourceBillId, boolean success, Map<Long, Long> logIds, Map<Long, BigDecimal> diffs) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("sourceBillId", sourceBillId);
        r.put("success", success);
        r.put("billIdLogIdMap", logIds);
        r.put("billIdDiffAmountMap", diffs);
        return r;
    }
}
