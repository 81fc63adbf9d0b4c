// Stand-in for the platform: value conversion and comparison by kind, shared by the data API.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    public static String toText(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Compares by kind: numbers, booleans, dates, texts; a reference compares by its id. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da == null || db == null) {
                return da == db ? 0 : (da == null ? -1 : 1);
            }
            return da.compareTo(db);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = a == null ? BigDecimal.ZERO : toDecimal(a);
            BigDecimal db = b == null ? BigDecimal.ZERO : toDecimal(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return toText(a).compareTo(toText(b));
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    public static String describe(Object v) {
        if (v instanceof DynamicObjectCollection) {
            StringJoiner rows = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(describe(row));
            }
            return rows.toString();
        }
        if (v instanceof DynamicObject) {
            StringJoiner fields = new StringJoiner(", ", "{", "}");
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                Object value = e.getValue();
                if (value instanceof DynamicObject) {
                    fields.add(e.getKey() + "=#" + toText(value));
                } else if (value instanceof Collection) {
                    fields.add(e.getKey() + "=" + describe(value));
                } else {
                    fields.add(e.getKey() + "=" + toText(value));
                }
            }
            return fields.toString();
        }
        return toText(v);
    }
}
