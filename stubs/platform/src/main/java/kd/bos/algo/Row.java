// Stand-in for the platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(String field) {
        return values[meta.index(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Values.toText(v);
    }

    public Long getLong(String field) {
        BigDecimal v = Values.toDecimal(get(field));
        return v == null ? null : v.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal v = Values.toDecimal(get(field));
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
