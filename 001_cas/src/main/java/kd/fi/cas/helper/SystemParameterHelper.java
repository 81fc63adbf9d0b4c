package kd.fi.cas.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the system parameters of cash management and of the bill-management (cdm) application
 * for an org.
 */
public class SystemParameterHelper {

    private static final String CDM_APP = "cdm";
    private static final String VIEW_TYPE = "08";

    private SystemParameterHelper() {
    }

    /**
     * A boolean parameter of the bill-management application for the org; false when it is not set.
     */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(CDM_APP, VIEW_TYPE, orgId, key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
