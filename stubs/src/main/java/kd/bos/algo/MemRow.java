// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/** A row of an in-memory data set: its values, read by index or by field name. */
final class MemRow implements Row {

    private final RowMeta meta;
    final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** A copy of the values, as long as the row's fields. */
    Object[] toArray() {
        return Arrays.copyOf(values, Math.max(values.length, meta.getFieldCount()));
    }

    @Override
    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public Object get(String field) {
        return get(meta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return Values.toStr(get(index));
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
