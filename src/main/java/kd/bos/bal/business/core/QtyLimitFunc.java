/*
 * Checks the listed quantity columns of each row against fixed bounds and returns an unchanged
 * copy when every value is inside them. The first value out of range stops the whole run with a
 * localized business exception.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 限制数量字段的上下限
 */
class QtyLimitFunc extends MapFunction {

    protected RowMeta rowMeta;
    protected int[] qtyIdxs;
    /**
     * Both bounds are exclusive. 999999999 and -999999999 are themselves rejected, while
     * 999999998.99 passes.
     */
    private final static BigDecimal MAX_QTY = new BigDecimal("999999999");
    private final static BigDecimal MIN_QTY = new BigDecimal("-999999999");
    
    QtyLimitFunc(RowMeta rowMeta, Collection<String> cols) {
        this.rowMeta = rowMeta;
        qtyIdxs = new int[cols.size()];
        int i = 0;
        for (String col : cols) {
            qtyIdxs[i++] = rowMeta.getFieldIndex(col, false);            
        }
    }


    @Override
    public Object[] map(Row row) {
        Object[] result = RowUtil.toArray(row);
        BigDecimal qty;
        for (int idx : qtyIdxs) {
            qty = row.getBigDecimal(idx);
            // Columns are checked in order, and the loop stops at the first offending value. The
            // message does not name which column failed.
            if (qty.compareTo(MAX_QTY) >= 0
                    || qty.compareTo(MIN_QTY) <= 0) {
                // The message is looked up under resource id BAL-E-0001, with the given text as
                // the default.
                String msg = ResManager.loadKDString("测试数据的数量字段值请控制在(-999999999,999999999)区间，超过限定的数据可能引起数据库存储异常，请修改数量后重试。", "BAL-E-0001", "bos-biz-balance");
                throw new KDBizException(msg);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
