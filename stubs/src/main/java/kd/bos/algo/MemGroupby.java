// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;

/** Groups the rows of a data set by key fields, in the order the keys first appear. */
final class MemGroupby implements GroupbyDataSet {

    private final MemDataSet source;
    private final int[] keyIdxs;
    private final List<int[]> aggs = new ArrayList<>(4);
    private static final int SUM = 0;
    private static final int MIN = 1;

    MemGroupby(MemDataSet source, String[] fields) {
        this.source = source;
        this.keyIdxs = source.indexes(fields);
    }

    @Override
    public GroupbyDataSet sum(String field) {
        aggs.add(new int[]{SUM, source.getRowMeta().getFieldIndex(field.trim())});
        return this;
    }

    @Override
    public GroupbyDataSet min(String field) {
        aggs.add(new int[]{MIN, source.getRowMeta().getFieldIndex(field.trim())});
        return this;
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            groups.computeIfAbsent(MemDataSet.key(row, keyIdxs), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
        return MemDataSet.reduce(source.getRowMeta(), groups().values(), func);
    }

    /** One row a group: the key fields, then each sum or min in the order asked. */
    @Override
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int idx : keyIdxs) {
            names.add(meta.getField(idx).getName());
            types.add(meta.getField(idx).getDataType());
        }
        boolean[] integral = new boolean[aggs.size()];
        for (int a = 0; a < aggs.size(); a++) {
            int idx = aggs.get(a)[1];
            DataType type = meta.getField(idx).getDataType();
            if (aggs.get(a)[0] == SUM) {
                // a sum stays integral while the field and all its values are
                integral[a] = type instanceof IntegerType || type instanceof LongType;
                for (Object[] row : source.rows()) {
                    integral[a] &= row[idx] == null || Values.isIntegral(row[idx]);
                }
                type = integral[a] ? type : DataType.BigDecimalType;
            }
            names.add(meta.getField(idx).getName());
            types.add(type);
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] first = group.get(0);
            Object[] out = new Object[keyIdxs.length + aggs.size()];
            for (int k = 0; k < keyIdxs.length; k++) {
                out[k] = first[keyIdxs[k]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                int idx = aggs.get(a)[1];
                out[keyIdxs.length + a] = aggs.get(a)[0] == SUM
                        ? sum(group, idx, integral[a] ? types.get(keyIdxs.length + a) : null)
                        : min(group, idx);
            }
            result.add(out);
        }
        return new MemDataSet(MemDataSet.newMeta(names, types), result);
    }

    /** The sum of the non-null values (null when all are null), as the integral type if given. */
    private static Object sum(List<Object[]> group, int idx, DataType integralType) {
        BigDecimal total = null;
        for (Object[] row : group) {
            if (row[idx] != null) {
                BigDecimal v = Values.toBigDecimal(row[idx]);
                total = total == null ? v : total.add(v);
            }
        }
        return integralType == null ? total : DataType.convertValue(integralType, total);
    }

    private static Object min(List<Object[]> group, int idx) {
        Object min = null;
        for (Object[] row : group) {
            if (row[idx] != null && (min == null || Values.compare(row[idx], min) < 0)) {
                min = row[idx];
            }
        }
        return min;
    }
}
