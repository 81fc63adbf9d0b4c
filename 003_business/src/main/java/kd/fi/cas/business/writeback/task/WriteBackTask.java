package kd.fi.cas.business.writeback.task;

import java.util.Map;

import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * One write-back task (a cas_writebacktask record): the bill (entityKey, billId) whose operation is
 * written back to its source entity, the caller's own parameters, and the arguments the consumer
 * passed on to the write-back service.
 */
public class WriteBackTask {
    private Long id;
    private Long billId;
    private String entityKey;
    private String sourceEntityKey;
    private WriteBackOperateEnum operation;
    private Map<String, Object> customParams;
    private Object[] params;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public void setOperation(WriteBackOperateEnum operation) {
        this.operation = operation;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
