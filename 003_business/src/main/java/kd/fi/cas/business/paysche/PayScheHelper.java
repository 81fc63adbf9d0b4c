package kd.fi.cas.business.paysche;

import java.util.List;

import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;

/**
 * Draft locks of pay scheduling outside an operation that could roll them back.
 */
public class PayScheHelper {

    private PayScheHelper() {
    }

    /** Releases and locks the requests' drafts at once; nothing is kept for a rollback. */
    public static List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfos) {
        return new DraftLockServiceHelper().releaseOrLockDraft(lockInfos);
    }
}
