/*
 * Keeps a row when at least one listed quantity is non-null and non-zero, and drops it when all
 * are null or zero.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 过滤baldata中的零行
 */
class IgnoreCoverFilterFunc extends FilterFunction {

    private int[] qtyIdxs;

    public IgnoreCoverFilterFunc(int[] qtyIdxs) {
        this.qtyIdxs = qtyIdxs;
    }

    @Override
    public boolean test(Row row) {
        BigDecimal qty;
        for (int qtyIdx : this.qtyIdxs) {
            qty = row.getBigDecimal(qtyIdx);
            // 有一个数量字段不等于零，就不过滤
            if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        // 所有数量都等于零时，过滤数据，不覆盖；
        return false;
    }

}
