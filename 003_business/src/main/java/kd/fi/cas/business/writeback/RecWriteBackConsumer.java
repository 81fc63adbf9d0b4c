package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Writes receipts' operations (receive, cancel receive, refund) back to their source bills through
 * the service that cas_writebackconfig names for the pair. The service gets the receipt entity,
 * the receipt ids, the operation and each receipt's own parameters by receipt id.
 */
public class RecWriteBackConsumer extends WriteBackConfigInvoker {

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        return getInvokeParamsList(Collections.singletonList(task));
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
        List<Long> recIds = new ArrayList<>(tasks.size());
        Map<Long, Map<String, Object>> params = new LinkedHashMap<>(tasks.size());
        for (WriteBackTask task : tasks) {
            recIds.add(task.getBillId());
            if (task.getCustomParams() != null) {
                params.put(task.getBillId(), task.getCustomParams());
            }
        }
        WriteBackTask first = tasks.get(0);
        return new Object[] {first.getEntityKey(), recIds, first.getOperation().getValue(), params};
    }
}
