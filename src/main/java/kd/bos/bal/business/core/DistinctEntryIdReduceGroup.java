/*
 * Passes every row of each group through, with the row meta unchanged and in the order the group
 * delivers them. Only the first row of a group is sure to keep its entry id. A later row loses its
 * entry id only when it carries an old entry id.
 */
package kd.bos.bal.business.core;

import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 分组去重：每组仅首行保留entryid，其余行若存在旧entryid则将entryid置空。
 */
class DistinctEntryIdReduceGroup extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -506739388420885767L;

    private RowMeta meta;

    private int entryIdIdx;

    private int oldEntryIdIdx;

    public DistinctEntryIdReduceGroup(RowMeta meta, int entryIdIdx, int oldEntryIdIdx) {
        this.meta = meta;
        this.entryIdIdx = entryIdIdx;
        this.oldEntryIdIdx = oldEntryIdIdx;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.meta;
    }

    public void reduce(Iterator<Row> it, Collector ct) {
        Object[] data = null;
        // The flag resets per reduce call, so it exempts the first row of each group. With rows A,
        // B, C where only B has an old entry id, B's entry id is cleared and A and C keep theirs.
        boolean firstRow = true;
        while (it.hasNext()) {
            data = RowUtil.toArray(it.next());
            if (firstRow) {
                firstRow = false;
            } else {
                // if old entryid not null, set entryid to null for reduce(in sorting)
                if (data[this.oldEntryIdIdx] != null) {
                    data[this.entryIdIdx] = null;
                }
            }
            // Each row is collected whether or not it was changed, so the group keeps its row
            // count.
            ct.collect(data);
        }
    }

}
