package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * Reads of the pay apply bill (cas_payapplybill).
 */
public class PayApplyBillHelper {

    private PayApplyBillHelper() {
    }

    /**
     * The drafts (ids) that the pay info rows (cas_payinfo) pay with, in the rows' multi-select
     * entry_draftbill; with excludeCancelled, rows whose pay status is cancelled count for nothing.
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean excludeCancelled) {
        List<Long> draftIds = new ArrayList<>();
        for (DynamicObject payInfo : payInfos) {
            if (excludeCancelled && PayStatusEnum.CLANCEL.getValue().equals(payInfo.getString("entry_paystatus"))) {
                continue;
            }
            for (DynamicObject row : payInfo.getDynamicObjectCollection("entry_draftbill")) {
                DynamicObject draft = row.getDynamicObject("fbasedataid");
                if (draft != null && !draftIds.contains(draft.getLong("id"))) {
                    draftIds.add(draft.getLong("id"));
                }
            }
        }
        return draftIds;
    }
}
