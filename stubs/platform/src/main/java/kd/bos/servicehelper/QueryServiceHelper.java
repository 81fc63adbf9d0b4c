// Stand-in for the platform: flat query rows named by the selected field text or its alias.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().load(entityName, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        // The algoKey argument is ignored in this stub.
        return query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        List<String[]> columns = new ArrayList<>();
        for (String field : Store.fields(selectFields)) {
            String[] words = field.split("\\s+");
            columns.add(new String[]{words[0], words[words.length - 1]});
        }
        for (DynamicObject record : Store.get().load(entityName, null, null)) {
            String entry = entryOf(record, columns);
            if (entry == null) {
                if (QFilter.testAll(filters, record)) {
                    rows.add(flat(rowType, record, columns, null, null));
                }
                continue;
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObjectCollection single = new DynamicObjectCollection(entryRows.getDynamicObjectType(), record);
                single.add(entryRow);
                record.getValues().put(entry, single);
                if (QFilter.testAll(filters, record)) {
                    rows.add(flat(rowType, record, columns, entry, entryRow));
                }
            }
            record.getValues().put(entry, entryRows);
        }
        Store.sort(rows, orderBys);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(row);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern DIFFERENCE = Pattern.compile("([\\w.]+)\\s*([-+])\\s*([\\w.]+)");

    /**
     * The query's rows as a data set. A selected item is a field path, a number, or a sum or
     * difference of two paths, each with an optional alias ("a-b as c", "0 period").
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = new ArrayList<>();
        List<String[]> exprs = new ArrayList<>();
        StringBuilder paths = new StringBuilder();
        for (String item : Store.fields(selectFields)) {
            String[] words = item.split("\\s+(as\\s+)?");
            String expr = words[0];
            names.add(words[words.length - 1]);
            Matcher m = DIFFERENCE.matcher(expr);
            // Any other expression, such as a function call or a product, is treated here as a
            // plain field path, whereas the platform's query evaluates it.
            String[] parts = NUMBER.matcher(expr).matches() ? new String[]{expr} : m.matches() ? new String[]{m.group(1), m.group(2), m.group(3)} : new String[]{expr, null};
            exprs.add(parts);
            for (int i = 0; i < parts.length; i += 2) {
                if (parts.length > 1 || !NUMBER.matcher(parts[i]).matches()) {
                    paths.append(paths.length() == 0 ? "" : ",").append(parts[i]).append(" c").append(exprs.size()).append('_').append(i);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject r : query(entityName, paths.toString(), filters, orderBys)) {
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                String[] e = exprs.get(i);
                if (e.length == 1) {
                    row[i] = Values.toDecimal(e[0]).longValue();
                } else if (e[1] == null) {
                    row[i] = r.get("c" + (i + 1) + "_0");
                } else {
                    BigDecimal a = Values.toDecimal(r.get("c" + (i + 1) + "_0"));
                    BigDecimal b = Values.toDecimal(r.get("c" + (i + 1) + "_2"));
                    a = a == null ? BigDecimal.ZERO : a;
                    b = b == null ? BigDecimal.ZERO : b;
                    row[i] = "-".equals(e[1]) ? a.subtract(b) : a.add(b);
                }
            }
            rows.add(row);
        }
        return new DataSet(new RowMeta(names.stream().map(n -> new Field(n, null)).toArray(Field[]::new)), rows);
    }

    private static String entryOf(DynamicObject record, List<String[]> columns) {
        for (String[] c : columns) {
            int dot = c[0].indexOf('.');
            if (dot > 0 && record.get(c[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return c[0].substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flat(DynamicObjectType rowType, DynamicObject record, List<String[]> columns, String entry, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] c : columns) {
            String path = c[0];
            Object v;
            if (entry != null && path.regionMatches(true, 0, entry + ".", 0, entry.length() + 1)) {
                v = entryRow.get(path.substring(entry.length() + 1));
            } else {
                v = record.get(path);
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.set(c[1], v);
        }
        return row;
    }
}
