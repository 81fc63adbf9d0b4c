package kd.fi.cas.helper;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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

    /**
     * The id of the user of the current request.
     */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The text of a (multi-language) property in the current language; empty for no object.
     */
    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return "";
        }
        String value = obj.getLocaleString(prop).getLocaleValue();
        return value == null ? "" : value;
    }

    /**
     * The number of bills selected in a list: rows of the same bill (entry rows) count once.
     */
    public static int getSelectedRowSize(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null) {
            return 0;
        }
        return (int) Arrays.stream(selectedRows.getPrimaryKeyValues()).distinct().count();
    }
}
