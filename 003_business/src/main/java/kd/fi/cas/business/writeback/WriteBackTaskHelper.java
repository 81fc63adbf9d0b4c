/*
 * Each public entry point turns bills or task infos into WriteBackTask objects through task().
 * run() then builds one cas_writebacktask record per task, creates the consumer by reflection and
 * calls it. Finally record() stamps the outcome on every record and saves them. A single task goes
 * to consumeTask and a grouped list to consumeTaskList. Records are saved only after the consumer
 * has returned or thrown.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.info.WriteBackTaskInfo;

/**
 * Real-time write-back: each task is recorded as a cas_writebacktask and run at once through a new
 * instance of the consumer class given. A task's record keeps its result ("1" done, "0" failed,
 * with the message) and last execution time; it is written in a transaction of its own, so a
 * failed task stays recorded when the caller's operation rolls back.
 */
public class WriteBackTaskHelper {
    private static final Log logger = LogFactory.getLog(WriteBackTaskHelper.class);
    private static final String TASK_ENTITY = "cas_writebacktask";

    private WriteBackTaskHelper() {
    }

    public static <T extends WriteBackTaskConsumer> void addRealtimeTask(DynamicObject bill, String sourceEntity,
            WriteBackOperateEnum operate, Class<T> consumer) {
        // With null params the task's custom params are null, and the consumers in this package
        // then leave that bill out of their parameter map.
        addRealtimeTask(bill, sourceEntity, operate, consumer, null);
    }

    public static <T extends WriteBackTaskConsumer> void addRealtimeTask(DynamicObject bill, String sourceEntity,
            WriteBackOperateEnum operate, Class<T> consumer, Map<String, Object> params) {
        WriteBackTask task = task((Long) bill.getPkValue(), bill.getDataEntityType().getName(), sourceEntity, operate, params);
        // false sends the single task through consumeTask instead of consumeTaskList.
        run(Collections.singletonList(task), consumer, false);
    }

    /** The bills' tasks share the parameters and run as one list per bill entity. */
    public static <T extends WriteBackTaskConsumer> void batchAddRealtimeTask(DynamicObject[] bills, String sourceEntity,
            WriteBackOperateEnum operate, Class<T> consumer, Map<String, Object> params) {
        List<WriteBackTaskInfo> infos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            WriteBackTaskInfo info = new WriteBackTaskInfo();
            info.setBillId((Long) bill.getPkValue());
            info.setDataEntity(bill.getDataEntityType().getName());
            info.setSourceEntity(sourceEntity);
            // Every info gets the same params map instance, so all tasks of the batch share it.
            info.setParam(params);
            infos.add(info);
        }
        batchAddRealtimeTaskList(infos, operate, consumer);
    }

    /**
     * Runs the tasks as lists, one per bill entity and source entity, since the consumer finds
     * its write-back service by that pair. An empty list does nothing.
     */
    public static <T extends WriteBackTaskConsumer> void batchAddRealtimeTaskList(List<WriteBackTaskInfo> taskInfos,
            WriteBackOperateEnum operate, Class<T> consumer) {
        // LinkedHashMap keeps the order in which groups first appear: infos A→X, B→Y, A→X give
        // group "A->X" with two tasks, then "B->Y".
        Map<String, List<WriteBackTask>> groups = new LinkedHashMap<>();
        for (WriteBackTaskInfo info : taskInfos) {
            WriteBackTask task = task(info.getBillId(), info.getDataEntity(), info.getSourceEntity(), operate, info.getParam());
            groups.computeIfAbsent(info.getDataEntity() + "->" + info.getSourceEntity(), k -> new ArrayList<>()).add(task);
        }
        for (List<WriteBackTask> tasks : groups.values()) {
            // Groups run one after another. If one fails, the exception ends the loop, so later
            // groups do not run, while earlier groups' records are already saved as done.
            run(tasks, consumer, true);
        }
    }

    private static WriteBackTask task(Long billId, String entity, String sourceEntity, WriteBackOperateEnum operate,
            Map<String, Object> params) {
        WriteBackTask task = new WriteBackTask();
        task.setBillId(billId);
        task.setEntityKey(entity);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operate);
        task.setCustomParams(params);
        return task;
    }

    private static <T extends WriteBackTaskConsumer> void run(List<WriteBackTask> tasks, Class<T> consumer, boolean asList) {
        // The records are built before the consumer runs but are saved only in record(), together
        // with the result.
        DynamicObject[] records = new DynamicObject[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            WriteBackTask task = tasks.get(i);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
            record.set("billid", task.getBillId());
            record.set("entitykey", task.getEntityKey());
            record.set("sourceentitykey", task.getSourceEntityKey());
            record.set("operation", task.getOperation().getValue());
            record.set("consumer", consumer.getName());
            record.set("createtime", new Date());
            records[i] = record;
        }
        try {
            // newInstance needs an accessible no-argument constructor. If it fails, the
            // ReflectiveOperationException is caught below and the tasks are recorded as failed.
            WriteBackTaskConsumer instance = consumer.newInstance();
            if (asList) {
                instance.consumeTaskList(tasks);
            } else {
                instance.consumeTask(tasks.get(0));
            }
            // "1" is written only when the consumer returns without throwing.
            record(records, "1", "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.error("write back failed: " + consumer.getName(), e);
            // String.valueOf stores a null exception message as the text "null".
            record(records, "0", String.valueOf(e.getMessage()));
            // A KDBizException is rethrown as is. Any other exception is replaced by a new
            // KDBizException that carries only the message.
            throw e instanceof KDBizException ? (KDBizException) e : new KDBizException(String.valueOf(e.getMessage()));
        }
    }

    private static void record(DynamicObject[] records, String result, String message) {
        // One timestamp is taken for all records of this call.
        Date now = new Date();
        for (DynamicObject record : records) {
            record.set("result", result);
            record.set("message", message);
            record.set("lastexecutetime", now);
        }
        // Because of requiresNew, successful records are committed too and stay saved even if the
        // caller's operation later rolls back.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(records);
        }
    }
}
