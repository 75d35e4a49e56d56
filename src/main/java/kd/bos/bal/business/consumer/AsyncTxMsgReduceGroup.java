/*
 * Reduces each group of rows to the row with the largest id and writes the group's other ids,
 * joined by commas, into that row's idsDel column. For example, with ids 5, 9, 7 in that order, 5
 * is kept first, then 9 replaces it and lists 5, then 7 is listed, giving row 9 with "5,7".
 */
package kd.bos.bal.business.consumer;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

class AsyncTxMsgReduceGroup extends ReduceGroupFunctionWithCollector {

    private RowMeta rowMeta;
    private int idIdx;
    private int idsDelIdx;

    public AsyncTxMsgReduceGroup(RowMeta rowMeta, IdxInfo idxInfo) {
        this.rowMeta = rowMeta;
        this.idIdx = idxInfo.idIdx;
        this.idsDelIdx = idxInfo.idsDelIdx;
    }

    @Override
    public void reduce(Iterator<Row> it, Collector ct) {
        StringBuilder idsDel = new StringBuilder();
        Object[] result = null;
        long resultId = 0;
        while (it.hasNext()) {
            Row row = it.next();
            if (result == null) {
                result =  RowUtil.toArray(row);
                resultId = row.getLong(idIdx);
                continue;
            }
            long rowId = row.getLong(idIdx);
            long delId;
            // On a tie the earlier row is kept and the later id is listed, so a duplicate id shows
            // up among the deleted ids. A single-row group gets an empty string, and an empty
            // group emits nothing.
            if (rowId > resultId) {
                result =  RowUtil.toArray(row);
                delId = resultId;
                resultId = rowId;
            } else {
                delId = rowId;
            }
            if (idsDel.length() > 0) {
                idsDel.append(',');
            }
            idsDel.append(delId);
        }
        if (result != null) {
            result[idsDelIdx] = idsDel.toString();
            ct.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The input meta is reused, so result rows keep the input layout with only idsDel
        // overwritten.
        return this.rowMeta;
    }
}
