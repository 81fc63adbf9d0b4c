// PLACEHOLDER, replaced by issue 3's version on merge (only the member the duplicate-check rule form calls).
package kd.fi.cas.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The date as text in the given pattern; null gives "". */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
