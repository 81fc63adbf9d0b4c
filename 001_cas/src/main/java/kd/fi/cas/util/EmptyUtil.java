/*
 * Decides whether one value counts as empty under a single rule for every kind. The checks are
 * ordered so that text, numbers and containers are each tested before the final array check, and
 * any other object counts as present.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks: null, a blank text, a zero number (an unset id or amount), an empty array,
 * collection or map.
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text made only of spaces counts as empty; the check trims the text first.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof BigDecimal) {
            // signum ignores scale, so both 0 and 0.00 count as empty.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // 0L, 0.0 and -0.0 count as empty; NaN does not.
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        // Any other type, Boolean false included, counts as present.
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
