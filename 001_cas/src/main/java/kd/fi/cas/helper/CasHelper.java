package kd.fi.cas.helper;

import kd.fi.cas.util.EmptyUtil;

/**
 * Common checks of the cash-management plug-ins.
 */
public class CasHelper {

    private CasHelper() {
    }

    /**
     * True for null, a blank text, a zero number, an empty array, collection or map.
     */
    public static boolean isEmpty(Object value) {
        return EmptyUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
