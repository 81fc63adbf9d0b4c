// Stand-in for the platform: a data set grouped by fields, with the aggregates asked for; finish() gives the grouped rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Values;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] groupFields) {
        this.meta = meta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    public DataSet finish() {
        int width = groupFields.length + aggregates.size();
        Field[] fields = new Field[width];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = meta.getFields()[meta.index(groupFields[i])];
        }
        for (int a = 0; a < aggregates.size(); a++) {
            fields[groupFields.length + a] = meta.getFields()[meta.index(aggregates.get(a)[1])];
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row[meta.index(groupFields[i])];
            }
            Object[] group = groups.computeIfAbsent(Arrays.asList(key), k -> Arrays.copyOf(key, width));
            for (int a = 0; a < aggregates.size(); a++) {
                Object v = row[meta.index(aggregates.get(a)[1])];
                int at = groupFields.length + a;
                group[at] = "sum".equals(aggregates.get(a)[0]) ? add(group[at], v) : max(group[at], v);
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }

    private static Object add(Object total, Object v) {
        if (v == null) {
            return total;
        }
        if (total == null) {
            return v;
        }
        BigDecimal sum = Values.toDecimal(total).add(Values.toDecimal(v));
        return total instanceof BigDecimal || v instanceof BigDecimal ? sum : (Object) sum.longValue();
    }

    private static Object max(Object current, Object v) {
        return current == null || (v != null && Values.compare(v, current) > 0) ? v : current;
    }
}
