// Stand-in for the platform: PLACEHOLDER, replaced by issue 4's version on merge.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** The operation's own action alone: save and submit store the entities, delete removes them. */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            Store.get().save(dataEntities);
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject o : dataEntities) {
                Store.get().delete(entityNumber, new Object[]{o.getPkValue()});
            }
        }
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
