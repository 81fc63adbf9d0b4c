// Stand-in for the platform: which business ids are still held by an unfinished distributed transaction.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {
    private TxCheckUtil() {
    }

    public static List<String> getLocked(List<String> ids) {
        List<String> out = new ArrayList<>();
        List<String> locked = ECGlobalSession.lockedIds();
        for (String id : ids) {
            if (locked.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
