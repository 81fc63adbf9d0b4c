// Stand-in for the platform: the platform services by interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.api.RunningNumberService;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) new RunningNumberService();
        }
        return null;
    }
}
