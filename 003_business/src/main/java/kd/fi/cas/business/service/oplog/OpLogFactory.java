package kd.fi.cas.business.service.oplog;

import java.util.Arrays;
import java.util.List;

import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.service.oplog.recoplog.RecBillOpLogImpl;

/**
 * Gives the operation loggers.
 */
public class OpLogFactory {

    private static final List<String> REC_OPS = Arrays.asList("recOp", "cancelRecOp");

    /** The receipt logger of the operation "recOp" or "cancelRecOp". */
    public IRecBillOpLog getRecBillOpLogImpl(String key) {
        if (!REC_OPS.contains(key)) {
            throw new IllegalArgumentException(key);
        }
        return new RecBillOpLogImpl(key);
    }
}
