/*
 * Reduces a group to its first balance-flagged row and lowers that row's quantity columns by any
 * negative net of the group's flow rows. Groups without a balance row emit nothing.
 */
package kd.bos.bal.util;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 实时余额数据
 */
class RealBalQtyReduceFunc extends ReduceGroupFunctionWithCollector{

    public static final String DATA_TYPE_FLAG = "balorspdataflag";
    public static final int DATA_BAL = 1;
    public static final int DATA_SP = 2;
    private int dataTypeIdx;
    private int[] qtyIdxs;
    private RowMeta rowMeta;
    private static final long serialVersionUID = 1L;

    /**
     * The same column positions are read in flow rows and written in the balance row.
     */
    public RealBalQtyReduceFunc(RowMeta rowMeta,List<String> spQtyCols) {
        super();
        this.rowMeta = rowMeta;
        dataTypeIdx = rowMeta.getFieldIndex(DATA_TYPE_FLAG);
        qtyIdxs = new int[spQtyCols.size()];
        for (int i = 0; i < qtyIdxs.length; i++) {
            qtyIdxs[i] = rowMeta.getFieldIndex(spQtyCols.get(i));
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
    
    private BigDecimal[] initQtys(int len) {
        BigDecimal[] qtys = new BigDecimal[len];
        for (int i = 0; i < len; i++) {
            qtys[i] = BigDecimal.ZERO;
        }
        return qtys;
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector ct) {
        Object[] balData = null;
        BigDecimal[] qtys = initQtys(qtyIdxs.length);
        while (rows.hasNext()) {
            Object[] rowData = RowUtil.toArray(rows.next());
            // Only the first balance row is kept; every other row is treated as flow and summed
            // per column, skipping nulls. The cast requires the flag to be stored as an Integer.
            if ((int)rowData[dataTypeIdx] == DATA_BAL) {
                balData = balData == null ? rowData : balData;
            }else {
                mergeQty(qtys, rowData);
            }
        }
        if (balData != null) {
            for (int i = 0; i < qtys.length; i++) {
                BigDecimal bal = (BigDecimal) balData[qtyIdxs[i]];
                // Only a negative net is applied: balance 10 with net -3 gives 7, net +4 leaves
                // 10, and a null balance takes the net itself.
                if (qtys[i].compareTo(BigDecimal.ZERO) < 0) {
                    balData[qtyIdxs[i]] = bal == null ? qtys[i] : bal.add(qtys[i]);
                }
            }
            ct.collect(balData);
        }
    }

    private void mergeQty(BigDecimal[] qtys,Object[] rowData) {
        BigDecimal qty = null;
        for (int i = 0; i < qtys.length; i++) {
            qty = (BigDecimal) rowData[qtyIdxs[i]];
            if (qty != null) {
                qtys[i] = qtys[i].add(qty);
            }
        }
    }
}
