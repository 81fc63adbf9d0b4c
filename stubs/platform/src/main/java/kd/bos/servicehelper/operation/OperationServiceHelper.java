// Stand-in for the platform: runs an operation through the stand-in's operation engine.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, null, option);
    }

    /** The stored entities with these ids (or the entities themselves, when they are given). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        if (ids.length > 0 && Arrays.stream(ids).allMatch(o -> o instanceof DynamicObject)) {
            return Operations.execute(operationKey, entityNumber, Arrays.copyOf(ids, ids.length, DynamicObject[].class), null, option);
        }
        return Operations.execute(operationKey, entityNumber, null, ids, option);
    }
}
