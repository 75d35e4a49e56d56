// Stand-in of the platform: only what the balance module calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A full outer join of two data sets on equal key fields: each left row with each matching right
 * row, a left row without a match with nulls on the right, then each right row that matched
 * nothing with nulls on the left. A null key matches nothing.
 */
final class MemJoin implements JoinDataSet {

    private final MemDataSet left;
    private final MemDataSet right;
    private final List<String> leftKeys = new ArrayList<>(2);
    private final List<String> rightKeys = new ArrayList<>(2);
    private String[] leftFields;
    private String[] rightFields;

    MemJoin(MemDataSet left, MemDataSet right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    @Override
    public DataSet finish() {
        String[] lf = leftFields == null ? left.getRowMeta().getFieldNames() : leftFields;
        String[] rf = rightFields == null ? right.getRowMeta().getFieldNames() : rightFields;
        int[] lOut = left.indexes(lf);
        int[] rOut = right.indexes(rf);
        int[] lKey = left.indexes(leftKeys.toArray(new String[0]));
        int[] rKey = right.indexes(rightKeys.toArray(new String[0]));

        List<Object[]> rightRows = right.rows();
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < rightRows.size(); i++) {
            List<Object> key = MemDataSet.key(rightRows.get(i), rKey);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>(1)).add(i);
            }
        }
        boolean[] matched = new boolean[rightRows.size()];
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> key = MemDataSet.key(l, lKey);
            List<Integer> hits = key.contains(null) ? null : index.get(key);
            if (hits == null) {
                result.add(join(l, lOut, null, rOut));
            } else {
                for (int i : hits) {
                    matched[i] = true;
                    result.add(join(l, lOut, rightRows.get(i), rOut));
                }
            }
        }
        for (int i = 0; i < rightRows.size(); i++) {
            if (!matched[i]) {
                result.add(join(null, lOut, rightRows.get(i), rOut));
            }
        }

        List<String> names = new ArrayList<>(lOut.length + rOut.length);
        List<DataType> types = new ArrayList<>(lOut.length + rOut.length);
        addFields(left.getRowMeta(), lOut, names, types);
        addFields(right.getRowMeta(), rOut, names, types);
        return new MemDataSet(MemDataSet.newMeta(names, types), result);
    }

    private static void addFields(RowMeta meta, int[] idxs, List<String> names, List<DataType> types) {
        for (int idx : idxs) {
            names.add(meta.getField(idx).getName());
            types.add(meta.getField(idx).getDataType());
        }
    }

    private static Object[] join(Object[] l, int[] lOut, Object[] r, int[] rOut) {
        Object[] out = new Object[lOut.length + rOut.length];
        for (int i = 0; l != null && i < lOut.length; i++) {
            out[i] = l[lOut[i]];
        }
        for (int i = 0; r != null && i < rOut.length; i++) {
            out[lOut.length + i] = r[rOut[i]];
        }
        return out;
    }
}
