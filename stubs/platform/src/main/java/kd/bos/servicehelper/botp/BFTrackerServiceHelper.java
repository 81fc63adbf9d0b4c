// Stand-in for the platform: finds the bills linked to given bills in the link table the store keeps.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.stub.Links;

public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** Target bill ids by target entity number, for the given source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Links.find(entityNumber, billIds, true);
    }

    /** Source bill ids by source entity number, for the given target bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return Links.find(entityNumber, billIds, false);
    }
}
