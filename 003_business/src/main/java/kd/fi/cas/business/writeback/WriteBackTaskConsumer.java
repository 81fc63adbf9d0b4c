package kd.fi.cas.business.writeback;

import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * Carries out write-back tasks: writes a bill's operation back to its source bill.
 */
public interface WriteBackTaskConsumer {

    <T> T consumeTask(WriteBackTask task);

    <T> T consumeTaskList(List<WriteBackTask> task);
}
