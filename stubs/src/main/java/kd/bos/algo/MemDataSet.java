// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A data set held in memory. Every operation makes a new data set from all rows; the row arrays
 * are never changed once added, so data sets may share them.
 */
final class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    List<Object[]> rows() {
        return rows;
    }

    static RowMeta newMeta(List<String> names, List<DataType> types) {
        return RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    /** A new meta with fields of its own, so that changing a field's type touches no other set. */
    static RowMeta copyMeta(RowMeta meta) {
        return RowMetaFactory.createRowMeta(meta.getFieldNames(), types(meta));
    }

    private static DataType[] types(RowMeta meta) {
        DataType[] types = new DataType[meta.getFieldCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = meta.getField(i).getDataType();
        }
        return types;
    }

    static List<Object> key(Object[] row, int[] idxs) {
        List<Object> key = new ArrayList<>(idxs.length);
        for (int idx : idxs) {
            key.add(Values.key(row[idx]));
        }
        return key;
    }

    int[] indexes(String[] fields) {
        int[] idxs = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idxs[i] = meta.getFieldIndex(fields[i].trim());
        }
        return idxs;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(copyMeta(meta), new ArrayList<>(rows));
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, all))) {
                result.add(row);
            }
        }
        return new MemDataSet(copyMeta(meta), result);
    }

    @Override
    public DataSet select(String[] exprs) {
        Expr[] es = new Expr[exprs.length];
        List<String> names = new ArrayList<>(exprs.length);
        List<DataType> types = new ArrayList<>(exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            Expr.Item item = Expr.parseSelect(exprs[i], meta);
            es[i] = item.expr;
            names.add(item.name);
            types.add(item.expr.type());
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] out = new Object[es.length];
            for (int i = 0; i < es.length; i++) {
                out[i] = es[i].eval(row);
            }
            result.add(out);
        }
        return new MemDataSet(newMeta(names, types), result);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        int width = meta.getFieldCount();
        Expr[] es = new Expr[exprs.length];
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        List<DataType> types = new ArrayList<>(Arrays.asList(types(meta)));
        for (int i = 0; i < exprs.length; i++) {
            es[i] = Expr.parse(exprs[i], meta);
            names.add(aliases[i]);
            types.add(es[i].type());
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] out = Arrays.copyOf(row, width + es.length);
            for (int i = 0; i < es.length; i++) {
                out[width + i] = es[i].eval(row);
            }
            result.add(out);
        }
        return new MemDataSet(newMeta(names, types), result);
    }

    @Override
    public DataSet addNullField(String field) {
        return addFields(new String[]{null}, new String[]{field});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        int[] idxs = indexes(fields);
        Expr[] es = new Expr[exprs.length];
        DataType[] types = types(meta);
        for (int i = 0; i < exprs.length; i++) {
            es[i] = Expr.parse(exprs[i], meta);
            types[idxs[i]] = es[i].type();
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] out = row.clone();
            for (int i = 0; i < es.length; i++) {
                out[idxs[i]] = es[i].eval(row);
            }
            result.add(out);
        }
        return new MemDataSet(RowMetaFactory.createRowMeta(meta.getFieldNames(), types), result);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (func.test(new MemRow(meta, row))) {
                result.add(row);
            }
        }
        return new MemDataSet(copyMeta(meta), result);
    }

    @Override
    public DataSet map(MapFunction func) {
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            result.add(func.map(new MemRow(meta, row)));
        }
        return new MemDataSet(func.getResultRowMeta(), result);
    }

    @Override
    public DataSet orderBy(String[] exprs) {
        Comparator<Object[]> order = null;
        for (String text : exprs) {
            Expr.Item item = Expr.parseOrder(text, meta);
            Comparator<Object[]> c = (a, b) -> Values.compare(item.expr.eval(a), item.expr.eval(b));
            if (item.desc) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> result = new ArrayList<>(rows);
        if (order != null) {
            // List.sort is stable: rows with equal keys keep their order
            result.sort(order);
        }
        return new MemDataSet(copyMeta(meta), result);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> result = new ArrayList<>(rows);
        for (DataSet other : others) {
            MemDataSet o = (MemDataSet) other;
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("Union of data sets with " + meta.getFieldCount()
                        + " and " + o.meta.getFieldCount() + " fields.");
            }
            result.addAll(o.rows);
        }
        return new MemDataSet(copyMeta(meta), result);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupby(this, fields);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
        List<List<Object[]>> groups = new ArrayList<>(1);
        groups.add(rows);
        return reduce(meta, groups, func);
    }

    /** Runs the function over each group and gathers what it collects. */
    static DataSet reduce(RowMeta meta, Collection<List<Object[]>> groups, ReduceGroupFunctionWithCollector func) {
        RowMeta resultMeta = func.getResultRowMeta();
        List<Object[]> result = new ArrayList<>();
        Collector collector = values -> result.add(values.clone());
        for (List<Object[]> group : groups) {
            Iterator<Object[]> it = group.iterator();
            func.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new MemRow(meta, it.next());
                }
            }, collector);
        }
        return new MemDataSet(resultMeta, result);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new MemJoin(this, (MemDataSet) right);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
