/*
 * Applies the temporary bill snapshots of a set of transaction ids to the balance table, one
 * keycol batch at a time. moveAndUpdate reads the distinct keycols of those transactions and
 * groups them into batches. For each batch it opens a lock transaction and runs the inherited
 * batchUpdateBal over the matching temporary rows. On the valid path it then moves the synced rows
 * into the snapshot table. The shared hasError flag is set by any failing step, and it decides at
 * the end whether the transaction records are cleared.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * <p>
 * 异步增量更新
 */
class SpDataHandle4Async extends SpDataHandle {

    /**
     * 是否有效更新
     */
    private final boolean isValid;
    private final DBRoute billDB;
    /**
     * True when the balance table and the bills share a database route key; buildWhere then
     * filters by a subquery on the transaction table instead of the inline transaction condition.
     */
    private final boolean isBalAndBillSameDb;
    /**
     * Counts the ids cleared through batchMoveSpData for the current keycol group; handleTxs
     * resets it per group and compares it with moveMaxQueryBatch.
     */
    private int tpRecordCount;

    SpDataHandle4Async(DBRoute billDB, BalanceTB bal, TreeSet<Long> txIds, boolean isValid) {
        super(bal, txIds);
        this.isValid = isValid;
        this.billDB = billDB;
        this.isBalAndBillSameDb = bal.getDbRoute().getRouteKey().equals(billDB.getRouteKey());
    }

    /**
     * Both paths need the move ids and the delete ids of each row, because batchMoveSpData clears
     * all of them from the temporary table.
     */
    @Override
    protected void handleIDInfos(IDInfos idInfos, Row row) {
        super.parseIdsMove(idInfos, row);
        super.parseIdsDel(idInfos, row);
    }

    @Override
    protected void batchMoveSpData(IDInfos idInfos) {
        if (isValid) {    //有效更新需要移动临时到快照
            this.deleteOrUpdateOldSpData(idInfos.idsDel);
            this.moveNewSpData(idInfos.idsMove);
        }
        // On both paths every id is added to tpRecordCount and cleared from the temporary snapshot
        // table, so the temporary rows are removed whether or not they were moved.
        List<Long> allIds = idInfos.getAllIds();
        this.tpRecordCount += allIds.size();
        super.clearSnapshotByIds(allIds);
    }

    /**
     * 移动临时单据快照, 更新余额表
     */
    public void moveAndUpdate() {
        // On the invalid path the unsynced rows (fsync '0') of these transactions are deleted
        // first, which leaves only the synced rows for handleSpData4UnValid.
        if (!isValid) {
            clearTempSpDataByTxs();
        }

        // 扫描并按照keycol分批, 每次加载一批keycol涉及的临时单据快照
        try (DataSet datas = getKeyColByTxs()) {
            int idx = datas.getRowMeta().getFieldIndex("fkeycol");
            List<String> keycols = new ArrayList<>(100);
            for (Row row : datas) {
                keycols.add(row.getString(idx));
                // A batch is flushed once the list grows past moveKeycolBatch, so with 100 the
                // 101st keycol triggers a batch of 101; the remainder is handled after the loop.
                if(keycols.size() > moveKeycolBatch) {
                    handleTxs(keycols);
                    keycols.clear();
                }
            }
            if(!keycols.isEmpty())
                handleTxs(keycols);
        }

        if (! hasError) {     //出错时不清除流水
            String txIdFs = getTxFs();
            BalEngineUtil.clearUpdating(txIdFs);
            // Business transaction records are removed only on the valid path, while clearUpdating
            // runs on both paths.
            if (isValid) {
                BalEngineUtil.clearBizTxs(bal, billDB, txIdFs);
            }
        }
    }

    /**
     * 处理一批keycol
     * @param keycols keycol集合
     */
    private void handleTxs(List<String> keycols) {
        if(isValid) {
            // The counter is kept per keycol group: batchMoveSpData adds to it while
            // handleSpData4Valid runs, and reaching moveMaxQueryBatch sets hasError, so
            // moveAndUpdate keeps the transaction records.
            tpRecordCount = 0;
            handleSpData4Valid(keycols);
            //防止一次性加载过多临时单据快照, 控制最多加载数量
            if(tpRecordCount >= moveMaxQueryBatch) {
                hasError = true;
                BalLogUtil.warn("handleSpData4Valid : tpRecordCount = " + tpRecordCount + ",moveMaxQueryBatch = "
                        + moveMaxQueryBatch + ", keys=" + keycols);
            }
        }else {
            handleSpData4UnValid(keycols);
        }
    }

    /**
     * Returns the distinct keycols touched by these transactions in ascending order, so each
     * keycol falls into exactly one batch.
     */
    private DataSet getKeyColByTxs() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DISTINCT ").append("fkeycol");
        sql.append(" FROM ").append(bal.getTmpSnapshotTb());
        sql.append(" WHERE ").append("fupdatetime").append(this.getTxFs());
        return DB.queryDataSet("getKeyColByTxs", bal.getDbRoute(), sql.toString())
                .orderBy(new String[]{"fkeycol ASC "});
    }

    @Override
    protected void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups,
                                      IDInfos idInfos, Set<String> keycolHints) {
        // Each batch of balance updates commits in its own transaction; a failure is logged and
        // rolled back without being rethrown, so later batches still run while hasError stops the
        // final cleanup.
        TXHandle tx = TX.requiresNew("SpDataHandle4Async.batchExecuteUpdate");
        try {
            super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
        } catch (Throwable t) {
            hasError = true;
            tx.markRollback();
            BalLogUtil.saveError("SpDataHandle4Async", null, "batchExecuteUpdate", t);
        } finally {
            tx.close();
        }
    }

    /**
     * 移动有效临时快照, 并更新余额表
     * @param keycols keycol集合
     */
    private void handleSpData4Valid(List<String> keycols) {
        List<Object[]> params = buildTxParams(keycols);
        // The lock transaction is marked for rollback from the start, so anything applyTxLock
        // writes in it is undone on close; the balance updates and the moves commit separately
        // because the overrides here open requiresNew transactions.
        TXHandle lockTx = TX.requiresNew("handleSpData4Valid").setRollback(true);
        try {
            applyTxLock(params);
            // The valid path reads the unsynced rows (fsync '0') and passes false to
            // batchUpdateBal.
            try (DataSet datas = getAllSpDataByKeycol(keycols, false)) {
                batchUpdateBal(datas, false);
            }

            // The move happens only after the balances for this keycol group have been updated.
            justMoveSpData(keycols);
        } finally {
            lockTx.close();
        }
        BalEngineUtil.forceUnLockUpdate(bal);
    }

    /**
     * 仅移动临时快照
     * @param keycols keycol集合
     */
    private void justMoveSpData(List<String> keycols) {
        // Only the id and the move type are read, and only from the synced rows (fsync '1') of
        // these keycols.
        List<String> colExprs = new ArrayList<>(2);
        colExprs.add(this.buildColExpr("fid", "id"));
        colExprs.add(this.buildColExpr("fmovetype", "movetype"));

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(String.join(",", colExprs));
        sql.append(" FROM ").append(bal.getTmpSnapshotTb());
        sql.append(" WHERE ").append(this.buildWhere(keycols, true));

        try (DataSet spData = DB.queryDataSet("justMoveSpData", bal.getDbRoute(), sql.toString())) {
            int idIdx = spData.getRowMeta().getFieldIndex("id");
            int typeIdx = spData.getRowMeta().getFieldIndex("movetype");
            IDInfos idInfos = new SpDataHandle.IDInfos();
            int count = 0;
            for (Row row : spData){
                String type = row.getString(typeIdx);
                // Move type '1' goes to moveNewSpData; every other value, null included, goes to
                // the delete list.
                if("1".equals(type)) {
                    idInfos.idsMove.add(row.getLong(idIdx));
                }else {
                    idInfos.idsDel.add(row.getLong(idIdx));
                }
                count ++;
                // Every moveTpDataBatch rows are flushed in their own transaction; the flush
                // empties idInfos, so the final call after the loop handles only the remainder.
                if(count >= moveTpDataBatch) {
                    this.justMoveSpData(idInfos);
                    count = 0;
                }
            }
            this.justMoveSpData(idInfos);
        }
    }

    /**
     * Runs deleteOrUpdateOldSpData, moveNewSpData and clearSnapshotByIds in one new transaction; a
     * failure sets hasError and rolls back only this chunk.
     */
    private void justMoveSpData(IDInfos idInfos) {
        TXHandle tx = TX.requiresNew("MoveSnapshotTask.handelSpData");
        try {
            this.deleteOrUpdateOldSpData(idInfos.idsDel);
            this.moveNewSpData(idInfos.idsMove);
            super.clearSnapshotByIds(idInfos.getAllIds());
        } catch (Throwable t) {
            hasError = true;
            tx.markRollback();
            BalLogUtil.saveError("SpDataHandle4Async", null, "justMoveSpData", t);
        } finally {
            // The list is cleared even on failure, so the IDInfos the caller reuses starts empty
            // for the next chunk.
            idInfos.clear();
            tx.close();
        }
    }

    /**
     * 移动失效临时快照
     * @param keycols keycol集合
     */
    private void handleSpData4UnValid(List<String> keycols) {
        List<Object[]> params = buildTxParams(keycols);
        TXHandle lockTx = TX.requiresNew("MoveSnapshotTask.applyTxLock").setRollback(true);
        try {
            applyTxLock(params);
            // The invalid path reads the synced rows (fsync '1') with no limit and passes true to
            // batchUpdateBal.
            try (DataSet datas = getAllSpDataByKeycol(keycols, true)) {
                batchUpdateBal(datas, true);
            }
        } finally {
            lockTx.close();
        }
        BalEngineUtil.forceUnLockUpdate(bal);
    }

    /**
     * 清除处理中的临时快照
     */
    private void clearTempSpDataByTxs() {
        // The delete runs in its own new transaction, so it commits independently of the caller's
        // transaction.
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(bal.getTmpSnapshotTb());
        sql.append(" WHERE ").append("fupdatetime").append(this.getTxFs());
        sql.append(" AND ").append("fsync").append("='").append("0").append("' ");
        TXHandle lockTx = TX.requiresNew("MoveSnapshotTask.applyTxLock");
        try {
            DB.execute(bal.getDbRoute(), sql.toString());
        } finally {
            lockTx.close();
        }
    }

    /**
     * 根据keycol构建查询条件
     * @param keycols keycol集合
     * @param isSyncSpData 是否查询失效的临时快照
     * @return 查询条件
     */
    private StringBuilder buildWhere(List<String> keycols, boolean isSyncSpData) {
        StringBuilder where = new StringBuilder();
        where.append("fkeycol").append(QFUtil.getIdsFilter(keycols, true));
        where.append(" AND ").append("fsync").append("='").append(isSyncSpData ? "1" : "0").append("' ");
        // For valid updates in a shared database the ids come from the transaction table through a
        // subquery; otherwise getTxFs supplies the condition appended after fupdatetime.
        if(isValid && isBalAndBillSameDb) {
            where.append(" AND ").append("fupdatetime").append(" IN (")
                    .append("SELECT FTXID FROM ").append(bal.getOrCreateTxTb(bal.getDbRoute())).append(") ");
        }else {
            where.append(" AND ").append("fupdatetime").append(this.getTxFs());
        }
        return where;
    }

    /**
     * 查询临时快照表
     * @param keycols keycol集合
     * @return 快照
     */
    private DataSet getAllSpDataByKeycol(List<String> keycols, boolean isSyncSpData) {
        StringBuilder where = buildWhere(keycols, isSyncSpData);
        // moveMaxQueryBatch is passed as the limit on the valid path and -1 on the invalid path.
        return queryTempSpData(where, isValid ? moveMaxQueryBatch : -1);
    }

    /**
     * 构建流水参数列表
     * @param keycols keycol集合
     * @return 参数列表
     */
    private List<Object[]> buildTxParams(List<String> keycols) {
        // Builds one single-element parameter array per keycol, in the form applyTxLock receives.
        List<Object[]> params = new ArrayList<>(txIds.size());
        for(String keycol : keycols) {
            params.add(new Object[]{keycol});
        }
        return params;
    }

}
