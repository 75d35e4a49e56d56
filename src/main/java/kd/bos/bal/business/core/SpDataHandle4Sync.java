/*
 * Applies the synced temporary snapshot rows of a set of transaction ids to the balance table,
 * either as a rollback or as an update chosen by isRollback. Every matching row goes to the
 * inherited batchUpdateBal, and only the rollback path collects row ids and clears them from the
 * temporary table.
 */
package kd.bos.bal.business.core;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * <p>
 * 同步处理临时单据快照
 */
class SpDataHandle4Sync extends SpDataHandle {

    final boolean isRollback;

    SpDataHandle4Sync(BalanceTB bal, TreeSet<Long> txIds, boolean isRollback) {
        super(bal, txIds);
        this.isRollback = isRollback;
    }

    private void doRollback() {
        try (DataSet spData = getAllSpDataByTxs()) {
            batchUpdateBal(spData, true);
        }
    }

    private void doUpdate() {
        try (DataSet spData = getAllSpDataByTxs()) {
            batchUpdateBal(spData, false);
        }
    }

    /**
     * Reads only the synced rows (fsync '1') of these transactions, passing -1 as the limit.
     */
    private DataSet getAllSpDataByTxs() {
        StringBuilder where = new StringBuilder();
        where.append("fupdatetime").append(this.getTxFs());
        where.append(" AND ").append("fsync").append("='").append("1").append("' ");
        return queryTempSpData(where, -1);
    }

    @Override
    protected void batchExecuteUpdate(List<String> updateSqls, Map<String, List<Object[]>> paramGroups,
                                      IDInfos idInfos, Set<String> keycolHints) {
        // A rollback runs each batch in a new transaction and, after marking rollback and setting
        // hasError, rethrows any failure; an update runs in whatever transaction is current.
        if(isRollback) {
            TXHandle tx = TX.requiresNew("SpDataHandle4Sync.batchExecuteUpdate");
            try{
                super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
            }catch (Throwable t) {
                hasError = true;
                tx.markRollback();
                throw t;
            }finally {
                tx.close();
            }
        }else{
            super.batchExecuteUpdate(updateSqls, paramGroups, idInfos, keycolHints);
        }
    }

    @Override
    protected void handleIDInfos(IDInfos idInfos, Row row) {
        // Ids are parsed only for a rollback, which is the only case in which batchMoveSpData
        // clears rows.
        if(isRollback) {
            super.parseIdsMove(idInfos, row);
            super.parseIdsDel(idInfos, row);
        }
    }

    @Override
    protected void batchMoveSpData(IDInfos idInfos) {
        if(isRollback) {
            super.clearSnapshotByIds(idInfos.getAllIds());
        }
    }

    /**
     * 移动临时单据快照, 更新余额表
     */
    public void moveAndUpdate() {
        if(isRollback) {
            doRollback();
        }else {
            doUpdate();
        }
    }

}
