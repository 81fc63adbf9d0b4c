// Stand-in for the platform: the event an operation plug-in gets after the operation's transaction rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntities;
    }
}
