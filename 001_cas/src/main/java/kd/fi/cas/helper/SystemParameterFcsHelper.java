package kd.fi.cas.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the system parameters of the fund-control (fcs) application for an org.
 */
public class SystemParameterFcsHelper {

    private static final String FCS_APP = "fcs";
    private static final String VIEW_TYPE = "08";

    private SystemParameterFcsHelper() {
    }

    /**
     * A text parameter of the fund-control application for the org; "" when it is not set.
     */
    public static String getParameterString(long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(FCS_APP, VIEW_TYPE, orgId, key);
        return value == null ? "" : value.toString();
    }
}
