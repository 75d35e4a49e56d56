/*
 * Reduces one group of quantity rows to one output row per period that holds a balance row, with
 * balances carried across periods. reduce folds rows of the same period into one array, and a
 * balance row absorbs the flow rows of its period. calBalQty then separates balance rows from flow
 * rows, sorts the balance rows by period and derives each _bal column, either as a running total
 * or by chaining each opening quantity to the previous closing balance. Net flow from periods
 * before the earliest balance row is then added to every balance row, and only balance rows are
 * emitted.
 */
package kd.bos.bal.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 期初余额期间数据
 */
class PerBalQtyReduceFunc extends ReduceGroupFunctionWithCollector{

    /**
     * Column whose integer value marks a row as balance (DATA_BAL) or flow (DATA_SP).
     */
    static final String DATA_TYPE_FLAG = "balorspdataflag";

    static final int DATA_BAL = 1;
    static final int DATA_SP = 2;

    private RowMeta rowMeta;

    /**
     * Positions of each quantity column; the arrays below hold, at the same index, the positions
     * of its _in, _out and _bal companions.
     */
    private int[] qtyIdxs;

    private int[] qtyInIdxs;

    private int[] qtyOutIdxs;

    private int[] qtyBalIdxs;

    private int periodColIdx;

    private int dataTypeIdx;

    /**
     * True makes each _bal a running total over the sorted balance rows; false chains each
     * period's opening quantity from the previous period's balance.
     */
    private boolean onlyBalQty;

    public PerBalQtyReduceFunc(RowMeta rowMeta, List<String> qtyCols,String periodCol,boolean onlyBalQty) {
        super();
        this.onlyBalQty = onlyBalQty;
        this.rowMeta = rowMeta;
        periodColIdx = rowMeta.getFieldIndex(periodCol);
        dataTypeIdx = rowMeta.getFieldIndex(DATA_TYPE_FLAG);
        int len = qtyCols.size();
        qtyIdxs = new int[len];
        qtyInIdxs = new int[len];
        qtyOutIdxs = new int[len];
        qtyBalIdxs = new int[len];
        for (int i = 0; i < len; i++) {
            String col = qtyCols.get(i);
            qtyIdxs[i] = rowMeta.getFieldIndex(col);
            qtyInIdxs[i] = rowMeta.getFieldIndex(col + "_in");
            qtyOutIdxs[i] = rowMeta.getFieldIndex(col + "_out");
            qtyBalIdxs[i] = rowMeta.getFieldIndex(col + "_bal");
        }
    }

    @Override
    public void reduce(Iterator<Row> rows, Collector e) {
        // One merged array per period, so balance and flow rows of the same period end up in a
        // single entry.
        Map<Integer, Object[]> periodRows = new HashMap<>(8);
        while (rows.hasNext()) {
            Row row = rows.next();
            int period = row.getInteger(periodColIdx);
            Object[] data = periodRows.get(period);
            if (data == null) {
                data = initFirstRow(row);
            }else {
                data = mergeSpData(data, row);
            }
            // Stores the period as an Integer, which the (int) casts on this slot in calBalQty and
            // sumSpQtyBeforePeriod rely on.
            data[periodColIdx] = period;
            periodRows.put(period, data);
        }
        List<Object[]> results = calBalQty(periodRows);
        for (Object[] result : results) {
            e.collect(result);
        }
    }

    /**
     * Turns every quantity, in, out and bal slot into a BigDecimal, with null becoming zero, so
     * later arithmetic can cast these slots directly.
     */
    private Object[] initFirstRow(Row row) {
        Object[] data = RowUtil.toArray(row);
        cast2BigDecimal(data,qtyIdxs);
        cast2BigDecimal(data,qtyInIdxs);
        cast2BigDecimal(data,qtyOutIdxs);
        cast2BigDecimal(data,qtyBalIdxs);
        return data;
    }

    private void cast2BigDecimal(Object[] data, int[] qtyIdxs) {
        for (int idx : qtyIdxs) {
            data[idx] = data[idx] == null ? BigDecimal.ZERO : DataType.convertValue(DataType.BigDecimalType, data[idx]);
        }
    }

    /**
     * Sums quantity plus in minus out for flow rows earlier than the first sorted balance period,
     * so flow rows at periods 1 and 4 with nets 2 and 5 give 2 when balances start at period 3.
     * Null, meaning no adjustment, is returned when either list is empty.
     */
    private BigDecimal[] sumSpQtyBeforePeriod(List<Object[]> spRows, List<Object[]> sortedBalRows) {
        if (spRows.isEmpty() || sortedBalRows.isEmpty()) {
            return null;
        }
        int firstPeriod = (int)sortedBalRows.get(0)[periodColIdx];
        BigDecimal[] tempQtys = initTempQtys();
        for (Object[] spRow : spRows) {
            if ((int)spRow[periodColIdx] < firstPeriod) {
                calTempQtys(spRow, tempQtys);
            }
        }
        return tempQtys;
    }

    private List<Object[]> calBalQty(Map<Integer, Object[]> periodRows) {
        List<Object[]> rows = new ArrayList<>(periodRows.size());
        List<Object[]> spRows = new ArrayList<>();
        for (Object[] row : periodRows.values()) {
            if (DATA_BAL == (int)DataType.convertValue(DataType.IntegerType, row[dataTypeIdx])) {
                rows.add(row);
            }else {
                spRows.add(row);
            }
        }
        // Ascending order lets index 0 hold the earliest period and lets the loops below carry
        // totals forward.
        rows.sort((row1,row2) -> (int)row1[periodColIdx] - (int)row2[periodColIdx]);
        BigDecimal[] spSumQty = sumSpQtyBeforePeriod(spRows, rows);
        if (onlyBalQty) {
            // Each row's _bal becomes its stored _bal plus the cumulative net of this row and all
            // earlier rows, so nets 12 then 3 give 12 then 15.
            BigDecimal[] tempQtys = initTempQtys();
            for (Object[] row : rows) {
                calTempQtys(row, tempQtys);
                addBalQty2Row(row, tempQtys);
            }
        }else {
            //迭代期初
            int len = rows.size();
            // Example: period 1 with q=10, in=5, out=3 gets bal 12; period 2 with in=4, out=1 gets
            // q=12 and bal 15.
            for(int i = 0;i < len;i++ ){
                if(i==0){
                    calAllQty4Row(rows.get(i));
                }else{
                    calAllQty4Row(rows.get(i-1),rows.get(i));
                }
            }
        }

        // Added after chaining, which shifts every row by the same amount so each opening still
        // equals the previous balance; a prior sum of 2 turns the example into 12/14 and 14/17.
        if (spSumQty != null) {
            addSpSumQty(spSumQty, rows);
        }
        return rows;
    }

    private void addSpSumQty(BigDecimal[] spSumQty,List<Object[]> rows) {
        if (onlyBalQty) {
            for (Object[] row : rows) {
                addBalQty2Row(row, spSumQty);
            }
        }else {
            for (Object[] row: rows) {
                addBalAndInitQty2Row(row, spSumQty);
            }
        }
    }

    private void calAllQty4Row(Object[] currentRow) {
        int len = qtyIdxs.length;
        for(int i = 0;i < len;i++){
            currentRow[qtyBalIdxs[i]] = ((BigDecimal)currentRow[qtyIdxs[i]]).add((BigDecimal)currentRow[qtyInIdxs[i]]).subtract((BigDecimal)currentRow[qtyOutIdxs[i]]);
        }
    }

    private void calAllQty4Row(Object[] preRow,Object[] currentRow){
        int len = qtyIdxs.length;
        for(int i = 0;i < len;i++){
            currentRow[qtyIdxs[i]] = preRow[qtyBalIdxs[i]];
        }
        calAllQty4Row(currentRow);
    }

    private void addBalQty2Row(Object[] row, BigDecimal[] tempQtys) {
        int len = qtyIdxs.length;
        for (int i = 0; i < len; i++) {
            row[qtyBalIdxs[i]] = tempQtys[i].add((BigDecimal) row[qtyBalIdxs[i]]);
        }
    }

    private void addBalAndInitQty2Row(Object[] row, BigDecimal[] tempQtys) {
        int len = qtyIdxs.length;
        for (int i = 0; i < len; i++) {
            row[qtyBalIdxs[i]] = tempQtys[i].add((BigDecimal) row[qtyBalIdxs[i]]);
            row[qtyIdxs[i]] = tempQtys[i].add((BigDecimal) row[qtyIdxs[i]]);
        }
    }
    
    private void calTempQtys(Object[] row,BigDecimal[] tempQtys) {
        int len = qtyIdxs.length;
        for(int i = 0;i < len;i++){
            tempQtys[i] = tempQtys[i].add((BigDecimal) row[qtyIdxs[i]])
                    .add((BigDecimal)row[qtyInIdxs[i]])
                    .subtract((BigDecimal) row[qtyOutIdxs[i]]);
        }
    }
    
    private BigDecimal[] initTempQtys() {
        BigDecimal[] tempQtys = new BigDecimal[qtyIdxs.length];
        int len = tempQtys.length;
        for(int i = 0;i < len;i++){
            tempQtys[i] = BigDecimal.ZERO;
        }
        return tempQtys;
    }
    
    /**
     * A balance row replaces a collected flow array and takes over its summed quantity, in and out
     * values, while a second balance row for the same period is dropped. A flow row's values are
     * added to whatever was already collected. _bal slots are never merged here, and rows with any
     * other flag change nothing.
     */
    private Object[] mergeSpData(Object[] data,Row row) {
        int dataType = (int)(DataType.convertValue(DataType.IntegerType, data[dataTypeIdx]));

        int rowType = row.getInteger(dataTypeIdx);
        if (rowType == DATA_BAL) {
            Object[] newData = initFirstRow(row);
            if (dataType == DATA_SP) {
                //将已归集的流水数量合计到余额行
                int len = qtyIdxs.length;
                for(int i = 0;i < len;i++) {
                    // Both arrays were converted by initFirstRow, which the BigDecimal casts in
                    // mergeQty2Row and later addBalQty2Row depend on.
                    mergeQty2Row(newData, data, qtyIdxs, i);
                    mergeQty2Row(newData, data, qtyInIdxs, i);
                    mergeQty2Row(newData, data, qtyOutIdxs, i);
                }
                //以余额行作为最终归集结果
                data = newData;
            }
        }else if (rowType == DATA_SP) {
            //将流水数量累加到已有归集结果
            int len = qtyIdxs.length;
            for(int i = 0;i < len;i++) {
                mergeQty2Data(data, row, qtyIdxs, i);
                mergeQty2Data(data, row, qtyInIdxs, i);
                mergeQty2Data(data, row, qtyOutIdxs, i);
            }
        }
        return data;
    }

    /**
     * The collected slot is already a BigDecimal from initFirstRow, and a null row value leaves it
     * unchanged.
     */
    private void mergeQty2Data(Object[] data,Row row, int[] idx,int i){
        BigDecimal dataQty = row.getBigDecimal(idx[i]);
        if (dataQty != null) {
            data[idx[i]] = dataQty.add((BigDecimal) data[idx[i]]);
        }
    }
    
    /**
     * A missing value in the new balance array counts as zero.
     */
    private void mergeQty2Row(Object[] newData,Object[] data, int[] idx,int i){
        BigDecimal newDataQty = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, newData[idx[i]]);
        if (newDataQty == null) {
            newDataQty = BigDecimal.ZERO;
        }
        newData[idx[i]] = newDataQty.add((BigDecimal) data[idx[i]]);
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
