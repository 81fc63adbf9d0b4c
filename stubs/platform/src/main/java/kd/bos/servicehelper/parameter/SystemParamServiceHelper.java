// Stand-in for the platform: reads system parameters kept by the stand-in.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.stub.Params;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return Params.of(appId, orgId == null ? 0L : orgId).get(key);
    }

    /** Every parameter of an app for an org. */
    public static Map<String, Object> getAppParameters(String appId, String viewType, Long orgId) {
        return Params.of(appId, orgId == null ? 0L : orgId);
    }
}
