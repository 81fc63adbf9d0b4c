package kd.fi.cas.business.paysche.serive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockInfo;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.enums.LogOperateTypeEnum;

/**
 * Locks and releases drafts through the draft application's lock service (a ledger of the amount
 * each bill takes of each draft). One instance serves one operation: it remembers what the ledger
 * held before each of its calls, so that rollback() puts that back when the operation fails.
 */
public class DraftLockServiceHelper {
    private static final Log logger = LogFactory.getLog(DraftLockServiceHelper.class);
    private static final String LOCK = "lockBillsByLog";
    private static final String RELEASE = "updateBillsByLog";

    /** Calls that undo this instance's changes, in the order they were made. */
    private final List<Object[]> undoSteps = new ArrayList<>();

    /**
     * Releases the drafts marked "delete" (and those in each request's release list), then locks
     * the others (and those in its lock list, for their whole amount). Returns one result per
     * bill: the ledger entries of the drafts it now holds and the change of each draft's amount.
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfos) {
        List<DraftAmountLockInfo> releases = new ArrayList<>();
        List<DraftAmountLockInfo> locks = new ArrayList<>();
        for (DraftLockInfo info : lockInfos) {
            for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
                DraftAmountLockInfo item = item(info, info.getSourceBillId(), info.getSourceBillType(), sub);
                if (LogOperateTypeEnum.DELETE.getValue().equals(item.getOperateType())) {
                    releases.add(item);
                } else {
                    locks.add(item);
                }
            }
            for (Long draftId : info.getReleaseBillIdList()) {
                releases.add(item(info, info.getSourceBillId(), info.getSourceBillType(), whole(draftId, null)));
            }
            Map<Long, BigDecimal> amounts = draftAmounts(info.getLockBillIdList());
            for (Long draftId : info.getLockBillIdList()) {
                locks.add(item(info, info.getSourceBillId(), info.getSourceBillType(), whole(draftId, amounts.get(draftId))));
            }
        }
        List<LockResult> released = call(RELEASE, releases);
        List<LockResult> locked = call(LOCK, locks);
        return merge(released, locked);
    }

    /**
     * Moves the locks of each request's source bill (e.g. a draft trade bill) to its target bill:
     * the source's drafts are released and the target locks them for the given amounts. Returns
     * the target bills' results.
     */
    public List<LockResult> changeDraftLock(List<DraftLockInfo> lockInfos) {
        List<DraftAmountLockInfo> releases = new ArrayList<>();
        List<DraftAmountLockInfo> locks = new ArrayList<>();
        for (DraftLockInfo info : lockInfos) {
            for (DraftAmountLockSubInfo sub : info.getLockSubInfoList()) {
                releases.add(item(info, info.getSourceBillId(), info.getSourceBillType(), sub));
                locks.add(item(info, info.getTargetBillId(), info.getTargetBillType(), sub));
            }
        }
        call(RELEASE, releases);
        return call(LOCK, locks);
    }

    /** Puts back, newest first, what this instance's calls changed in the ledger. */
    public void rollback() {
        for (int i = undoSteps.size() - 1; i >= 0; i--) {
            Object[] step = undoSteps.get(i);
            try {
                invoke((String) step[0], Collections.singletonList((DraftAmountLockInfo) step[1]));
            } catch (RuntimeException e) {
                logger.error("draft lock rollback failed", e);
            }
        }
        undoSteps.clear();
    }

    private List<LockResult> call(String method, List<DraftAmountLockInfo> items) {
        if (items.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<LockResult> results = invoke(method, items);
        Map<String, DraftAmountLockInfo> sent = new HashMap<>(items.size());
        for (DraftAmountLockInfo item : items) {
            sent.put(item.getSourceBillId() + "_" + item.getBillId(), item);
        }
        for (LockResult result : results) {
            for (Map.Entry<Long, BigDecimal> diff : result.getBillIdDiffAmountMap().entrySet()) {
                DraftAmountLockInfo item = sent.get(result.getSourceBillId() + "_" + diff.getKey());
                if (item != null && diff.getValue() != null) {
                    remember(method, item, diff.getValue());
                }
            }
        }
        return results;
    }

    /**
     * A release is undone by locking the released amount again; a lock by locking what the bill
     * held before (deal amount less the change), or by releasing when it held nothing.
     */
    private void remember(String method, DraftAmountLockInfo item, BigDecimal diff) {
        BigDecimal before = RELEASE.equals(method) ? diff.negate() : amount(item).subtract(diff);
        if (RELEASE.equals(method) && before.signum() == 0) {
            return;
        }
        DraftAmountLockInfo undo = copy(item);
        undo.setOperateType(null);
        undo.setDealAmount(before);
        undoSteps.add(new Object[] {before.signum() == 0 ? RELEASE : LOCK, undo});
    }

    private List<LockResult> invoke(String method, List<DraftAmountLockInfo> items) {
        String answer = (String) DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", method,
                new Object[] {JSON.toJSONString(items)});
        if (answer == null || answer.isEmpty()) {
            return new ArrayList<>(0);
        }
        return JSON.parseObject(answer, new TypeReference<List<LockResult>>() {
        });
    }

    /** One result per bill; a bill's ledger entries are those of the drafts it locked. */
    private List<LockResult> merge(List<LockResult> released, List<LockResult> locked) {
        Map<Long, LockResult> bySource = new LinkedHashMap<>();
        for (LockResult result : released) {
            LockResult merged = bySource.computeIfAbsent(result.getSourceBillId(), k -> newResult(k));
            merged.setSuccess(merged.isSuccess() && result.isSuccess());
            merged.getBillIdDiffAmountMap().putAll(result.getBillIdDiffAmountMap());
        }
        for (LockResult result : locked) {
            LockResult merged = bySource.computeIfAbsent(result.getSourceBillId(), k -> newResult(k));
            merged.setSuccess(merged.isSuccess() && result.isSuccess());
            merged.getBillIdDiffAmountMap().putAll(result.getBillIdDiffAmountMap());
            merged.getBillIdLogIdMap().putAll(result.getBillIdLogIdMap());
        }
        return new ArrayList<>(bySource.values());
    }

    private static LockResult newResult(Long sourceBillId) {
        LockResult result = new LockResult();
        result.setSourceBillId(sourceBillId);
        result.setSuccess(true);
        return result;
    }

    private static DraftAmountLockInfo item(DraftLockInfo info, Long billId, String billType, DraftAmountLockSubInfo sub) {
        DraftAmountLockInfo item = new DraftAmountLockInfo();
        item.setSourceBillId(billId);
        item.setSourceBillType(billType);
        item.setBizBillNo(info.getBizBillNo());
        item.setBillId(sub.getBillId());
        item.setDealAmount(sub.getDealAmount());
        item.setBillLogId(sub.getBillLogId());
        item.setBillTrade(either(sub.getBillTrade(), info.getBillTrade()));
        item.setBillTradeStatus(sub.getBillTradeStatus());
        item.setOperateType(either(sub.getOperateType(), info.getOperateType()));
        return item;
    }

    private static DraftAmountLockSubInfo whole(Long draftId, BigDecimal amount) {
        DraftAmountLockSubInfo sub = new DraftAmountLockSubInfo();
        sub.setBillId(draftId);
        sub.setDealAmount(amount);
        return sub;
    }

    private static Map<Long, BigDecimal> draftAmounts(List<Long> draftIds) {
        Map<Long, BigDecimal> amounts = new HashMap<>(draftIds.size());
        if (!draftIds.isEmpty()) {
            DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount",
                    new QFilter[] {new QFilter("id", "in", draftIds)});
            for (DynamicObject draft : drafts) {
                amounts.put(draft.getLong("id"), draft.getBigDecimal("amount"));
            }
        }
        return amounts;
    }

    private static DraftAmountLockInfo copy(DraftAmountLockInfo item) {
        return JSON.parseObject(JSON.toJSONString(item), DraftAmountLockInfo.class);
    }

    private static BigDecimal amount(DraftAmountLockInfo item) {
        return item.getDealAmount() == null ? BigDecimal.ZERO : item.getDealAmount();
    }

    private static String either(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
