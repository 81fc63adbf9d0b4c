package kd.fi.cas.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Switches of cash management set for the whole system.
 */
public class ExtendConfigHelper {

    private static final String CAS_APP = "cas";

    private ExtendConfigHelper() {
    }

    /**
     * True when initialization is done once only (the org's start period is its current period
     * until one is set).
     */
    public static boolean isInitOnlySet() {
        Object value = SystemParamServiceHelper.getAppParameter(CAS_APP, null, 0L, "isinitonlyset");
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
