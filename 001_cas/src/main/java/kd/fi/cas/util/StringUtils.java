package kd.fi.cas.util;

/**
 * Text checks and building of the cash plug-ins.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Fills the placeholders {0}, {1}, ... with the arguments at those positions (null as "");
     * a placeholder without an argument stays as written.
     */
    public static String formatMessage(String pattern, Object[] args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", args[i] == null ? "" : String.valueOf(args[i]));
        }
        return result;
    }

    /** Joins the parts with the separator into one key, e.g. "1_2_3"; null parts as "null". */
    public static String joinKeyString(String separator, Object... parts) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                key.append(separator);
            }
            key.append(parts[i]);
        }
        return key.toString();
    }
}
