/*
 * Reverts earlier record splits of one balance table for an id range taken from a task record,
 * working in batches. revert() requires isRealBal, loads the ids, and hands each ascending batch
 * of cfg.getRecordSplitBatch() ids to BalRecordSplitManager.revertRecordById. After each batch it
 * writes that batch's highest id to lastsuccessid on the task object. In mode "B" the lower bound
 * moves up to the last successful id so that a rerun resumes, and setTaskMode must be called
 * before revert for this to take effect.
 */
package kd.bos.bal.business.archive;

import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;

class RecordRevert {

    private long fromId;
    private final long toId;
    private final BalanceTB bal;
    private final BalConfig cfg;
    private final DynamicObject taskInfo;
    private String taskMode;
    private final Long lastSuccessId;

    public RecordRevert(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");
        this.bal = BalanceTB.getBalanceTB(balName);
        this.cfg = BalConfig.loadBalConfig(balName);

        this.lastSuccessId = taskInfo.getLong("lastsuccessid");
        // fromId is not final because handleFs may raise it.
        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.taskInfo = taskInfo;
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    public void revert() {
        if (!bal.isRealBal()) {
            throw new KDBizException(ResManager.loadKDString("只有即时余额类型的余额表才能运行任务。", "RecordRevert_0", "bos-biz-balance"));
        }

        TreeSet<Long> allIds = getAllIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        int batch = cfg.getRecordSplitBatch();
        for (Long id : allIds) {
            batchIds.add(id);
            if (batchIds.size() >= batch) {
                revert(batchIds);
                setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }

        if (!batchIds.isEmpty()) {
            revert(batchIds);
            setLastSuccessId(batchIds.last());
        }
    }

    protected void setLastSuccessId(Object lastId) {
        taskInfo.set("lastsuccessid", lastId);
    }

    public void revert(TreeSet<Long> balIds) {
        BalRecordSplitManager.revertRecordById(bal, balIds);
    }

    private TreeSet<Long> getAllIds() {
        handleFs();
        setParam2Task();

        TreeSet<Long> ids = new TreeSet<>();
        // An empty or inverted range, including one emptied by resuming, skips the query.
        if (fromId >= toId) {
            // 直接不再执行取数
            return ids;
        }

        DataSet data = null;
        try {
            // 查询符合条件的主键id
            String dbKey = taskInfo.getString("sparseseq.dbkey");
            String tidCol = taskInfo.getString("sparseseq.sparsecol");
            String actualtb = taskInfo.getString("sparseseq.actualtb");
            SqlBuilder sql = new SqlBuilder();
            // Reads the sparse column, aliased as id, directly from the physical table named by
            // the task's sparse sequence, on the route of its dbkey, for the half-open range
            // [fromId, toId).
            sql.append("SELECT").append(tidCol).append("id").append("FROM");
            sql.append(actualtb).append("WHERE").append(tidCol + ">=?", fromId);
            sql.append("AND").append(tidCol + "<?", toId);
            data = DB.queryDataSet("getAllIdsById", DBRoute.of(dbKey), sql);
            for (Row row : data) {
                ids.add(row.getLong("id"));
            }

            return ids;
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    private void handleFs() {
        if ("B".equals(taskMode)) {
            // Takes the larger of the two bounds; the query is inclusive, so lastSuccessId itself
            // falls inside the range.
            this.fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }
    }

    private void setParam2Task() {
        // Runs after handleFs, so the recorded range shows the resumed lower bound.
        String msg = String.format("fromId=%s, toId=%s", fromId, toId);
        taskInfo.set("param_tag", msg);
    }

}
