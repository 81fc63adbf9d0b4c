// Stand-in for the platform: a filter on entity properties, evaluated against the stand-in's store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>(nests);
        if (deep) {
            for (QFilterNest nest : nests) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Drops the conditions joined to this one, leaving its own condition. */
    public void clearNests() {
        nests.clear();
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter and its nests, left to right: a chain of ands, then or, is (ands) OR (new part). */
    public boolean test(DynamicObject row) {
        // Rows are checked in memory here, whereas the platform turns a filter into a condition of
        // its database query.
        boolean result = testSelf(row);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.op) ? result || nest.filter.test(row) : result && nest.filter.test(row);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || "1".equals(property)) {
            return Values.same(property == null ? null : 1, value);
        }
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || QCP.is_notnull.equals(cp);
        if (negative) {
            for (Object a : actuals) {
                if (!matches(a)) {
                    return false;
                }
            }
            return true;
        }
        for (Object a : actuals) {
            if (matches(a)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object a) {
        switch (cp) {
            case "=":
                return Values.same(a, value);
            case "!=":
            case "<>":
                return !Values.same(a, value);
            case ">":
                return Values.compare(a, value) > 0;
            case ">=":
                return Values.compare(a, value) >= 0;
            case "<":
                return Values.compare(a, value) < 0;
            case "<=":
                return Values.compare(a, value) <= 0;
            case "in":
                return inValues(a);
            case "not in":
                return !inValues(a);
            case "like":
                return like(a);
            case "not like":
                return !like(a);
            case "is null":
                return isBlank(a);
            case "is not null":
                return !isBlank(a);
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static boolean isBlank(Object a) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        return a == null || Values.toText(a).trim().isEmpty() || (a instanceof Number && ((Number) a).longValue() == 0);
    }

    private boolean like(Object a) {
        String pattern = Values.toText(value).replace("%", ".*").replace("_", ".");
        return Values.toText(a).matches("(?s)" + pattern);
    }

    private boolean inValues(Object a) {
        for (Object v : asCollection(value)) {
            if (Values.same(a, v)) {
                return true;
            }
        }
        return false;
    }

    static Collection<?> asCollection(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    /** Collects the values a dotted path reaches; through an entry, every row's value. */
    public static void collect(Object obj, String path, List<Object> out) {
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) obj;
        if (o.getValues().containsKey(path)) {
            Object v = o.getValues().get(path);
            if (v instanceof DynamicObjectCollection) {
                collectRows((DynamicObjectCollection) v, null, out);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(o.get(path));
            return;
        }
        Object head = o.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            collectRows((DynamicObjectCollection) head, rest, out);
        } else if (head instanceof DynamicObject) {
            collect(head, rest, out);
        } else {
            out.add(null);
        }
    }

    private static void collectRows(DynamicObjectCollection rows, String rest, List<Object> out) {
        if (rows.isEmpty()) {
            out.add(null);
        }
        for (DynamicObject row : rows) {
            if (rest != null) {
                collect(row, rest, out);
            } else {
                out.add(row.getValues().containsKey("fbasedataid") ? row.get("fbasedataid") : row);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : Values.toText(value));
        for (QFilterNest nest : nests) {
            s.append(' ').append(nest.op).append(' ').append(nest.filter);
        }
        return s.append(')').toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
