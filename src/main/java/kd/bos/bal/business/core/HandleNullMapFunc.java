/*
 * Maps each row to a copy in which the listed columns hold BigDecimal zero instead of null. Other
 * columns and the row meta stay as they are.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 将分类汇总数据中的数据列空值补0
 */
class HandleNullMapFunc extends MapFunction {

    protected RowMeta rowMeta;
    protected int[] checkQtyIdxs;

    HandleNullMapFunc(RowMeta rowMeta, Collection<String> cols) {
        this.rowMeta = rowMeta;
        // The index array keeps the collection's iteration order and size, one slot per column
        // name.
        checkQtyIdxs = new int[cols.size()];
        int i = 0;
        for (String col : cols) {
            checkQtyIdxs[i++] = rowMeta.getFieldIndex(col, false);
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] result = RowUtil.toArray(row);
        for (int idx : checkQtyIdxs) {
            // Only null is replaced. An existing value, zero included, is kept, and any negative
            // index from the lookup is skipped.
            if (idx >= 0 && result[idx] == null) {
                result[idx] = BigDecimal.ZERO;
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
