/*
 * Splits balance-table records whose period range crosses a target period into two records, one
 * ending at the target period and one starting there. doSplitTask collects the ids in a half-open
 * id range whose end period is 999999 and feeds them in ascending batches to doSplitByIds, which
 * turns the ids into keycol values. doSplitByKeycols then finds the records of those keycols that
 * span the target period, and buildNewRecord replaces each of them with the pair. Opening and
 * closing quantities of the new half come from the original closing value, and handleYearCols
 * adjusts the year-to-date columns when the split crosses a year boundary. The target period and
 * the column names read from the BalanceTB are fixed at construction.
 */
package kd.bos.bal.business.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PerRecordSplit {

    private final BalanceTB bal;
    private final int targetPeriod;
    /**
     * Columns of the YEAR_IN and YEAR_OUT data types; when this set is empty, handleYearCols
     * returns at once.
     */
    private final Set<String> yearCols;
    private final String periodCol;
    private final String endPeriodCol;
    private final String modifyTimeCol;
    /**
     * Number of ids passed to each doSplitByIds call made by doSplitTask.
     */
    private int batchSize = 200;

    PerRecordSplit(BalanceTB bal, int targetPeriod) {
        this.bal = bal;
        this.targetPeriod = targetPeriod;
        this.periodCol = bal.getPeriodCol();
        this.endPeriodCol = bal.getEndPeriodCol();
        this.modifyTimeCol = bal.getModifyTimeCol();
        this.yearCols = bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
    }

    /**
     * 根据指定的余额表记录id，拆分记录
     * 
     * @param balIds 余额表记录id
     */
    void doSplitByIds(Collection<?> balIds) {
        // Only ids whose end period is still 999999 yield a keycol, so ids that no longer match
        // are dropped here.
        List<String> keycols = getKeycols(bal, balIds);
        doSplitByKeycols(keycols);
    }

    /**
     * 按记录id范围拆分记录
     * 
     * @param from 起始id（包含）
     * @param to 结束id（不包含）
     * @return 最后处理的记录id
     */
    public long doSplitTask(long from, long to) {

        // 获取需要进行拆分的id
        QFilter fs = new QFilter("id", ">=", from).and("id", "<", to)
                .and(endPeriodCol, "=", 999999);
        List<Long> ids = new ArrayList<>(8);
        // Ids are read in ascending order, so the last element of each batch is the highest id
        // handled so far, and that value is what the method returns.
        try (DataSet data = QueryServiceHelper.queryDataSet("doSplitTask", bal.getName(), "id", fs.toArray(), null)
                .orderBy(new String[] {"id ASC"})) {
            int idx = data.getRowMeta().getFieldIndex("id");
            for (Row row : data) {
                ids.add(row.getLong(idx));
            }
        }

        List<Long> batchIds = new ArrayList<>(batchSize);
        long lastId = 0;
        // With the default batchSize of 200, 450 matching ids are processed as batches of 200, 200
        // and 50.
        for (Long id : ids) {
            batchIds.add(id);
            if (batchIds.size() >= batchSize) {
                doSplitByIds(batchIds);
                lastId = batchIds.get(batchIds.size() - 1);
                batchIds.clear();
            }
        }

        // 处理最后一部分数据
        if (!batchIds.isEmpty()) {
            doSplitByIds(batchIds);
            lastId = batchIds.get(batchIds.size() - 1);
        }

        // Returns 0 when no id in [from, to) qualifies.
        return lastId;
    }

    private List<String> getKeycols(BalanceTB bal, Collection<?> balIds) {
        List<String> keycols = new ArrayList<>(balIds.size());
        // Ids that do not match the filter are left out without error, so the returned list can be
        // shorter than balIds.
        QFilter fs = new QFilter("id", "in", balIds).and(endPeriodCol, "=", 999999);
        try (DataSet data = QueryServiceHelper.queryDataSet("getKeycols", bal.getName(), "keycol", fs.toArray(), null)) {
            for (Row row : data) {
                keycols.add(row.getString("keycol"));
            }
        }
        return keycols;
    }

    /**
     * 处理跨期记录
     * 
     * @param keycols 按keycol进行处理
     */
    void doSplitByKeycols(List<String> keycols) {

        // 此时keyset中存放的是所有的keycol
        Set<String> keyset = new HashSet<>(keycols);

        // 获取数据
        QFilter fs = new QFilter(periodCol, "<=", targetPeriod)
                .and(endPeriodCol, ">", targetPeriod).and("keycol", "in", keycols);
        String cols = "id,keycol," + periodCol + "," + endPeriodCol;
        // Only records that span the target period come back: they start at or before it and end
        // after it.
        DynamicObjectCollection datas = QueryServiceHelper.query(bal.getName(), cols, fs.toArray());

        // 获取需要修改的id
        List<Object> ids4Split = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            int period = data.getInt(periodCol);
            int endPeriod = data.getInt(endPeriodCol);
            // A keycol that already has a record starting exactly at targetPeriod counts as done.
            if (period == targetPeriod) {
                // 不用处理，直接从keyset中移除
                keyset.remove(data.getString("keycol"));
                continue;
            }

            // Example with targetPeriod 202402: a record running 202311 to 202406 is queued for
            // splitting.
            if (period < targetPeriod && endPeriod > targetPeriod) {
                // 本条记录拆账
                ids4Split.add(data.get("id"));
            }
        }

        // 所有的记录都不用处理，直接结束
        if (keyset.isEmpty()) {
            return;
        }

        // 数据进行拆分存储操作
        buildNewRecord(ids4Split);
    }

    // 建立新的记录
    private void buildNewRecord(List<Object> ids) {
        // With nothing to split, no query is run and no transaction is opened.
        if (ids.isEmpty()) {
            return;
        }

        Date now = new Date();
        Set<String> cols = bal.getAllTypeCols();
        // id and keycol are added so that the copies keep their keycol and have an id field, which
        // is replaced below.
        cols.add("id");
        cols.add("keycol");

        // 查询所有需要拆分的记录
        QFilter fs = new QFilter("id", "in", ids);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(bal.getName());
        List<DynamicObject> oldRecords = new ArrayList<>(ids.size());
        List<DynamicObject> newRecords = new ArrayList<>(ids.size());
        try (DataSet datas =
            QueryServiceHelper.queryDataSet("buildNewRecord", bal.getName(), String.join(",", cols), fs.toArray(), null)) {
            Set<String> initQtyCols = bal.getColsByDataType(BizDataType.INIT);
            for (Row data : datas) {
                // 原记录的起始和结束期间
                int period = data.getInteger(periodCol);
                int endperiod = data.getInteger(endPeriodCol);

                DynamicObject oldRecord = BusinessDataServiceHelper.newDynamicObject(bal.getName());
                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(bal.getName());
                // Both halves start as full copies of the original row; their period bounds,
                // modify time and quantities are then overwritten.
                for (String col : cols) {
                    oldRecord.set(col, data.get(col));
                    newRecord.set(col, data.get(col));
                }

                oldRecords.add(oldRecord);
                newRecords.add(newRecord);

                oldRecord.set(modifyTimeCol, now);
                // The old half keeps its start and ends at targetPeriod, and the new half starts
                // at targetPeriod and keeps the original end; 202311 to 202406 split at 202402
                // becomes 202311 to 202402 and 202402 to 202406.
                oldRecord.set(periodCol, period);
                oldRecord.set(endPeriodCol, targetPeriod);

                newRecord.set(modifyTimeCol, now);
                newRecord.set(periodCol, targetPeriod);
                newRecord.set(endPeriodCol, endperiod);

                // 按照 xx, xx_in, xx_out, xx_bal 字段模式

                // 新记录的期初和期末取原记录的期末，收入和发出设置为0
                for (String qtyCol : initQtyCols) {
                    // Example: a qty_bal of 50 gives the new half qty 50, qty_in 0, qty_out 0 and
                    // qty_bal 50, while the old half keeps all four values as copied.
                    Object qty = data.get(qtyCol + "_bal");
                    newRecord.set(qtyCol, qty); // 期初数量
                    newRecord.set(qtyCol + "_in", BigDecimal.ZERO); // 收入数量
                    newRecord.set(qtyCol + "_out", BigDecimal.ZERO); // 发出数量
                    newRecord.set(qtyCol + "_bal", qty); // 期末数量
                }
            }
        }

        // This relies on oldRecords and newRecords sharing the same index for each original row,
        // since both lists are appended together above.
        handleYearCols(oldRecords, newRecords);

        // set id for old record
        long[] newIds = DB.genGlobalLongIds(oldRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            oldRecords.get(i).set("id", newIds[i]);
        }

        // set id for new record
        newIds = DB.genGlobalLongIds(newRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            newRecords.get(i).set("id", newIds[i]);
        }

        // The requiresNew transaction makes the delete of the originals and the saves of both
        // halves commit together; any exception marks it for rollback and is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 把需要处理的记录全部删除，再重新建立记录
                DeleteServiceHelper.delete(dataEntityType, ids.toArray());
                SaveServiceHelper.save(oldRecords.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Year-to-date columns are left as copied when the original start and targetPeriod fall in the
     * same year. Otherwise the new half is zeroed if its end lies in a different year from
     * targetPeriod, or it is queued for a database lookup if its end lies in the same year.
     */
    private void handleYearCols(List<DynamicObject> oldRecords, List<DynamicObject> newRecords) {
        if (yearCols.isEmpty()) {
            return;
        }

        List<DynamicObject> resultData = new ArrayList<>(8);
        int len = newRecords.size();
        for (int i = 0; i < len; i++) {
            DynamicObject oldRecord = oldRecords.get(i);
            DynamicObject newRecord = newRecords.get(i);
            int oldPeriod = oldRecord.getInt(periodCol);
            // Example with targetPeriod 202402: start 202311 with end 202503 zeroes the columns,
            // start 202311 with end 202406 queues a lookup, and start 202401 changes nothing.
            if (isNotSameYear(oldPeriod, targetPeriod)) {
                int newEndPeriod = newRecord.getInt(endPeriodCol);
                if (isNotSameYear(targetPeriod, newEndPeriod)) {
                    // 拆分期间与原起始期间、新结束期间都不在同一年，年累字段为0
                    for (String yearCol : yearCols) {
                        newRecord.set(yearCol, BigDecimal.ZERO);
                    }
                } else {
                    // 新结束期间与拆分期间在同一年，需要重新到数据库查找相对应的年累字段值
                    resultData.add(newRecord);
                }
            }
        }

        if (resultData.isEmpty()) {
            return;
        }

        handleYearColsFromDB(resultData);
    }

    /**
     * For each queued new half, looks up the stored record with the same keycol whose start period
     * equals that half's end period and copies its year columns; when no such record is found, the
     * columns are set to zero.
     */
    private void handleYearColsFromDB(List<DynamicObject> resultData) {
        List<String> keycols = new ArrayList<>(resultData.size());
        Set<Integer> periods = new HashSet<>(8);
        for (DynamicObject data : resultData) {
            keycols.add(data.getString("keycol"));
            periods.add(data.getInt(endPeriodCol));
        }

        // 从数据库中查找相对应的年累计字段值
        QFilter fs = new QFilter("keycol", "in", keycols);
        // The filter crosses every keycol with every period, so it can return extra rows; only
        // exact keycol-plus-period keys are used below.
        fs.and(periodCol, "in", periods);
        String cols = String.join(",", yearCols);
        cols += ",keycol";
        cols += "," + periodCol;
        DynamicObjectCollection balRecords = QueryServiceHelper.query(bal.getName(), cols, fs.toArray());

        Map<String, DynamicObject> balRecordMap = new HashMap<>(resultData.size());
        for (DynamicObject record : balRecords) {
            // The key is the keycol followed directly by the period digits; keycol K and period
            // 202406 give K202406.
            balRecordMap.put(record.getString("keycol") + record.getInt(periodCol), record);
        }

        for (DynamicObject data : resultData) {
            String key = data.getString("keycol") + data.getInt(endPeriodCol);
            DynamicObject dataFromDB = balRecordMap.get(key);
            if (dataFromDB == null) {
                for (String yearCol : yearCols) {
                    data.set(yearCol, BigDecimal.ZERO);
                }
            } else {
                for (String yearCol : yearCols) {
                    data.set(yearCol, dataFromDB.getBigDecimal(yearCol));
                }
            }
        }
    }

    // 期间格式为 yyyyMM，比较年份部分
    private boolean isNotSameYear(int periodValue, int otherPeriodValue) {
        // Dividing by 100 drops the month, so 202402 / 100 = 2024.
        return (periodValue / 100) != (otherPeriodValue / 100);
    }
}
