// Stand-in for the platform: an in-memory set of rows, read once from the front (iteration or hasNext/next).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.stub.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Object[]> remaining() {
        return rows.subList(next, rows.size());
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** This set's rows, then the other's (its fields taken by this set's field names). */
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(remaining());
        Field[] fields = meta.getFields();
        for (Object[] row : other.remaining()) {
            Object[] mapped = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                int j = other.meta.indexOf(fields[i].getName());
                mapped[i] = j < 0 ? null : row[j];
            }
            out.add(mapped);
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : remaining()) {
            unique.putIfAbsent(Arrays.asList(row), row);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(meta, remaining(), groupFields);
    }

    /** The rows not read yet, each as its field names and values. */
    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "[", "]");
        for (Object[] row : remaining()) {
            StringJoiner fields = new StringJoiner(", ", "{", "}");
            for (int i = 0; i < row.length; i++) {
                fields.add(meta.getFields()[i].getName() + "=" + Values.toText(row[i]));
            }
            out.add(fields.toString());
        }
        return out.toString();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
