// Stand-in for the platform: entry rows were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteEntryEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteEntryEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }
}
