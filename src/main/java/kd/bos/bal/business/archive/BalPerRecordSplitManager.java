/*
 * Runs a balance split task record by record over each table listed for a balance, and reads back
 * the split period a balance has reached. A consumed message locks its task id, marks the task
 * running and saves it, then walks the sorted table list from the table and id where the last run
 * stopped. After the walk it stores the final status and the new resume point. The resume point
 * lives in the task's lastsuccesstb and lastsuccessid fields, so a failed or repeated task picks
 * up where it left off. Split periods are cached per thread by balance name.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

public class BalPerRecordSplitManager {

    public static final String taskEntity = "bal_per_record_split";

    public static void consumerTask(TaskMsg msg) {
        DynamicObject taskInfo = null;
        try {
            // The lock is keyed by task id, so only the consumer holding it runs the task; one
            // that fails tryLock only logs and leaves taskInfo null, so the finally block saves
            // nothing.
            String lockKey = "bal_per_record_split_" + msg.getTaskId();
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock()) {
                    taskInfo =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(msg.getTaskId()), taskEntity);
                    if (taskInfo == null) {
                        BalLogUtil.info("TaskMsg not exsist:" + msg);
                        return;
                    }
                    taskInfo.set("tasktraceid", TraceIdUtil.getCurrentTraceIdString());
                    taskInfo.set("errormsg_tag", null);
                    taskInfo.set("status", "B");
                    // Status B is saved in its own transaction before the work starts, so the
                    // running state can be seen while the split is in progress.
                    saveTaskInfo(taskInfo);

                    handleTaskMsg(taskInfo);
                    taskInfo.set("status", "D");
                } else {
                    BalLogUtil.info("BalPerRecordSplitManager getlock faild : " + lockKey);
                }
            }
        } catch (Throwable e) {
            BalLogUtil.error("BalPerRecordSplitManager.onMessage error", e);
            if (taskInfo != null) {
                taskInfo.set("status", "C");
                taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
            }
        } finally {
            saveTaskInfo(taskInfo);
        }
    }

    private static void saveTaskInfo(DynamicObject taskInfo) {
        if (taskInfo == null) {
            return;
        }
        // Each save runs in a new transaction, so the task state commits apart from the split work
        // around it.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {
                taskInfo});
        }
    }

    private static void handleTaskMsg(DynamicObject taskInfo) {
        String balName = taskInfo.getString("bal.id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);

        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        // Sorting gives a stable table order, which resuming from the stored lastsuccesstb index
        // relies on.
        Arrays.sort(tbs);
        
        String lastTB = taskInfo.getString("lastsuccesstb");
        int i = getLastTBIdx(tbs, lastTB);
        long lastId = taskInfo.getLong("lastsuccessid");
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (int j = i; j < tbs.length; j++) {
            SparseSeqParam param = new SparseSeqParam(balName, tbs[j]);
            // Only the first table to process gets the stored id as its lower limit; later tables
            // are scanned from their start.
            if (j == i) {
                param.setMinLimit(lastId);
            }
            params.add(param);
        }

        int targetPeriod = taskInfo.getInt("period");
        PerRecordSplit handle =
            new PerRecordSplit(BalanceTB.getBalanceTB(balName), targetPeriod);

        long curLastId = 0;
        SparseSeqParam curParam = null;
        try {
            for (SparseSeqParam param : params) {
                curParam = param;
                // A failure in this table records it with no id, not with the previous table's.
                curLastId = 0;
                curLastId = handleTaskMsg(param, handle);
            }
        } finally {
            // lastid, lasttb
            if (curParam != null) {
                // Within the same table as the last run the larger id wins, so a result of 0 keeps
                // the old point: lastTB t2 with id 500 and a new result of 0 stays at 500. In any
                // other table the new id is taken as is, even 0.
                lastId = curParam.getActualTb().equals(lastTB) ? Math.max(curLastId, lastId)
                    : curLastId;
                taskInfo.set("lastsuccesstb", curParam.getActualTb());
                taskInfo.set("lastsuccessid", lastId);
            }
        }
    }

    /**
     * Feeds each id range to the splitter and returns the highest id it reported, or 0 if no range
     * held an open-ended record.
     */
    private static long handleTaskMsg(SparseSeqParam param, PerRecordSplit handle) {
        long lastId = 0;

        try (SparseSeq seq = SparseSeq.getSparseSeq(param)) {
            while (seq.hasNext()) {
                long[] ids = seq.next();

                lastId = Math.max(lastId, handle.doSplitTask(ids[0], ids[1]));
            }
        }

        return lastId;
    }
    
    /**
     * Returns 0 when lasttb is null or no longer listed, so the task restarts from the first
     * table.
     */
    private static int getLastTBIdx(String[] tbs, String lasttb) {
        for (int i = 0; i < tbs.length; i++) {
            if (tbs[i].equals(lasttb)) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Per-thread cache of split periods keyed by balance name; a value, including 0, is reused on
     * that thread without another query.
     */
    private static final ThreadLocal<Map<String, Integer>> PERIOD_CACHE =
        ThreadLocals.create(new HashMap<>(8));

    public static int getSplitPeriod(BalanceTB bal) {
        int result = 0;
        // When isPerBal is false the result is 0 and the cache is not touched.
        if (bal.isPerBal()) {
            String balName = bal.getName();
            Integer period = PERIOD_CACHE.get().get(balName);
            if (period == null) {
                period = getSplitPeriodFromDB(balName);
                PERIOD_CACHE.get().put(balName, period);
            }
            result = period;
        }
        return result;
    }

    private static int getSplitPeriodFromDB(String balName) {
        QFilter fs = new QFilter("bal", "=", balName);
        // Ordering by period descending with a limit of 1 yields the highest period among the
        // balance's tasks, and 0 when it has none.
        try (DataSet datas =
            QueryServiceHelper.queryDataSet("getSplitPeriod", taskEntity, "period", fs.toArray(),
                "period desc", 1)) {
            for (Row data : datas) {
                return data.getInteger("period");
            }
        }
        return 0;
    }
}
