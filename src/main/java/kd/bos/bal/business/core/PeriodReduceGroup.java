/*
 * Reduces each group to the one row with the smallest period and collects nothing for an empty
 * group. The result row meta is the input meta.
 */
package kd.bos.bal.business.core;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

class PeriodReduceGroup  extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 270674003756097456L;

    private int periodIdx;
    private RowMeta rowMeta;

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    public PeriodReduceGroup(RowMeta rowMeta, String periodCol) {
        this.rowMeta = rowMeta;
        // The period column index is resolved once and reused for every row of every group.
        this.periodIdx = rowMeta.getFieldIndex(periodCol);
    }

    public void reduce(Iterator<Row> it, Collector ct) {
        Object[] vals = null;
        while (it.hasNext()) {
            // Folds the rows pairwise, carrying the current minimum forward. The first row becomes
            // the starting minimum.
            vals = this.minPeriodRow(vals, RowUtil.toArray(it.next()));
        }
        if (vals != null) {
            ct.collect(vals);
        }
    }

    private Object[] minPeriodRow(Object[] minRow, Object[] row) {
        if (minRow == null) {
            return row;
        }

        // Both values are converted to Integer before comparing, so periods held in another type
        // still compare as whole numbers.
        Integer minPeriod = (Integer) DataType.convertValue(DataType.IntegerType, minRow[this.periodIdx]);
        Integer period = (Integer) DataType.convertValue(DataType.IntegerType, row[this.periodIdx]);
        // Ties keep the later row. For periods 3, 1, 1 the first 1 replaces 3, then the second 1
        // replaces the first because 1 < 1 is false.
        return minPeriod < period ? minRow : row;
    }
}
