// Stand-in for the platform: bill numbers from the coding-rule service.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.RunningNumberService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new RunningNumberService().getNumber(entityNumber, dataEntity, orgId);
    }
}
