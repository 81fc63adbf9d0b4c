/*
 * Finds the bank transaction details tied to given bills through the BOTP link tracker. It looks
 * both upstream (source bills) and downstream (target bills) and keeps only ids whose entity is
 * one of the listed transaction-detail entities.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Bills linked by hand or by push to bank transaction details.
 */
public class HandLinkBillHelper {

    /**
     * Entity names counted as transaction details; links to any other entity are dropped in
     * collect.
     */
    private static final List<String> TRANS_DETAILS = Arrays.asList("bei_transdetail", "bei_transdetail_cas", "cas_betransdetail");

    private HandLinkBillHelper() {
    }

    /** The ids of the bank transaction details linked to the bills, upstream or downstream. */
    public static Set<Long> showBotpRtansDetails(Object[] billIds, String entity) {
        // Ids arrive as Object, so each is turned into text and parsed: Integer 42 and "42" both
        // become 42L, and a non-numeric id throws NumberFormatException.
        Long[] ids = Arrays.stream(billIds).map(id -> Long.valueOf(String.valueOf(id))).toArray(Long[]::new);
        // A set, so a detail that is linked both as a source and as a target is returned once.
        Set<Long> detailIds = new HashSet<>();
        collect(BFTrackerServiceHelper.findSourceBills(entity, ids), detailIds);
        collect(BFTrackerServiceHelper.findTargetBills(entity, ids), detailIds);
        return detailIds;
    }

    public static Set<Long> showBotpRtansDetails(DynamicObject bill, String entity) {
        // Single-bill form: wraps the bill's primary key and runs the array version.
        return showBotpRtansDetails(new Object[]{bill.getPkValue()}, entity);
    }

    private static void collect(Map<String, HashSet<Long>> linked, Set<Long> detailIds) {
        for (Map.Entry<String, HashSet<Long>> entry : linked.entrySet()) {
            // The key is the linked entity name and the value holds that entity's bill ids.
            if (TRANS_DETAILS.contains(entry.getKey())) {
                detailIds.addAll(entry.getValue());
            }
        }
    }
}
