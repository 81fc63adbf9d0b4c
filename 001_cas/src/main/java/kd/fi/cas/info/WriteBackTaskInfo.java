package kd.fi.cas.info;

import java.util.Map;

/**
 * One write-back task to queue: the bill (id and entity) whose change is written back to its
 * source entity, with the task's extra parameters.
 */
public class WriteBackTaskInfo {
    private Long billId;
    private String dataEntity;
    private String sourceEntity;
    private Map<String, Object> param;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
