/*
 * Runs DraftLockServiceHelper through one sequence on two drafts, A of 1000 and B of 300, with
 * every request made for bill type cas_recbill. Bill 11 first locks 600 of A and all of B, and
 * bill 12 then asks for 500 of A. The lock on A then moves to bill 21, and finally a release of B
 * is undone by rollback. Each step is checked through the live cdm_draftbill_log rows, which hold
 * the locked amount per bill and draft.
 */
package kd.fi.cas.business.paysche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogOperateTypeEnum;

/** Draft locks through the draft lock service: lock, over-lock, change of holder, release and rollback. */
public class DraftLockServiceHelperTest {
    private long draftA;
    private long draftB;

    @Before
    public void seed() {
        Store.reset();
        draftA = draft(1000);
        draftB = draft(300);
    }

    /**
     * Saves a draft with the given amount and returns its id for use in lock requests.
     */
    private long draft(int amount) {
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("cdm_draftbillf7");
        draft.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[] {draft});
        return (Long) draft.getPkValue();
    }

    /**
     * Builds one request from a bill for one draft; operateType is null for the lock and change
     * calls and DELETE for the release below.
     */
    private static DraftLockInfo info(long billId, long draftId, int amount, String operateType) {
        DraftLockInfo info = new DraftLockInfo();
        info.setSourceBillId(billId);
        info.setSourceBillType("cas_recbill");
        DraftAmountLockSubInfo sub = new DraftAmountLockSubInfo();
        sub.setBillId(draftId);
        sub.setDealAmount(new BigDecimal(amount));
        sub.setOperateType(operateType);
        info.getLockSubInfoList().add(sub);
        return info;
    }

    /**
     * Returns the amount a bill has locked on a draft: the first live log's lockedamount, or zero
     * when no log is live.
     */
    private static BigDecimal locked(long billId, long draftId) {
        QFilter live = new QFilter("sourcebillid", "=", billId).and("draftid", "=", draftId).and("deleteflag", "=", "0");
        DynamicObject[] logs = BusinessDataServiceHelper.load("cdm_draftbill_log", "lockedamount", new QFilter[] {live});
        return logs.length == 0 ? BigDecimal.ZERO : logs[0].getBigDecimal("lockedamount");
    }

    @Test
    public void locksChangesReleasesAndRollsBack() {
        DraftLockServiceHelper helper = new DraftLockServiceHelper();
        DraftLockInfo lock = info(11, draftA, 600, null);
        // The sub-infos of a second request are merged in, so bill 11 locks both drafts in one
        // request and gets back a single result.
        lock.getLockSubInfoList().addAll(info(11, draftB, 300, null).getLockSubInfoList());
        List<LockResult> results = helper.releaseOrLockDraft(Collections.singletonList(lock));
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(2, results.get(0).getBillIdLogIdMap().size());
        // The diff map holds what this call added per draft, which is 600 for A.
        assertEquals(0, new BigDecimal(600).compareTo(results.get(0).getBillIdDiffAmountMap().get(draftA)));

        // another bill can't take more than what is left of the draft
        LockResult over = helper.releaseOrLockDraft(Collections.singletonList(info(12, draftA, 500, null))).get(0);
        // 1000 - 600 leaves 400 on A, less than the 500 asked for, so the request fails and bill
        // 12 has no log.
        assertFalse(over.isSuccess());
        assertEquals(0, locked(12, draftA).signum());

        // the lock moves from bill 11 to its target bill 21, whose result comes back
        DraftLockInfo change = info(11, draftA, 600, null);
        change.setTargetBillId(21L);
        change.setTargetBillType("cas_paybill");
        LockResult changed = helper.changeDraftLock(Collections.singletonList(change)).get(0);
        assertEquals(Long.valueOf(21L), changed.getSourceBillId());
        // After the change, bill 11 holds nothing on A and bill 21 holds the full 600.
        assertEquals(0, locked(11, draftA).signum());
        assertEquals(0, new BigDecimal(600).compareTo(locked(21, draftA)));

        // a failed operation's release is put back by its rollback
        DraftLockServiceHelper operation = new DraftLockServiceHelper();
        // The release runs on its own helper instance, the same one whose rollback is called next.
        operation.releaseOrLockDraft(Collections.singletonList(info(11, draftB, 300, LogOperateTypeEnum.DELETE.getValue())));
        assertEquals(0, locked(11, draftB).signum());
        operation.rollback();
        assertEquals(0, new BigDecimal(300).compareTo(locked(11, draftB)));
    }
}
