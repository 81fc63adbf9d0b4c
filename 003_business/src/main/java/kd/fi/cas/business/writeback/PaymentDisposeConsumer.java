package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Writes pay bills' operations (pay, cancel pay, delete, charge back...) back to their source
 * bills through the service that cas_writebackconfig names for the pair. The service gets the pay
 * bill entity, the pay bill ids, the operation and each bill's own parameters by bill id.
 */
public class PaymentDisposeConsumer extends WriteBackConfigInvoker {

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        return getInvokeParamsList(Collections.singletonList(task));
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> tasks) {
        List<Long> billIds = new ArrayList<>(tasks.size());
        Map<Long, Map<String, Object>> params = new LinkedHashMap<>(tasks.size());
        for (WriteBackTask task : tasks) {
            billIds.add(task.getBillId());
            if (task.getCustomParams() != null) {
                params.put(task.getBillId(), task.getCustomParams());
            }
        }
        WriteBackTask first = tasks.get(0);
        return new Object[] {first.getEntityKey(), billIds, first.getOperation().getValue(), params};
    }
}
