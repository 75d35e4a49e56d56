/*
 * Turns one sparse ID sequence over a single table into split-task records for one bill, all filed
 * under a parent task. call walks the ranges that SparseSeq yields and builds one
 * bal_spdata_split_task per range, with status A and the range bounds in fromid and toid. It saves
 * them in batches of 1000, each batch in its own new transaction. It returns null on success or
 * the trace id on any failure, and it closes the sequence either way. Task numbers come from a
 * per-thread counter that every instance built on that thread shares.
 */
package kd.bos.bal.business.archive;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 获取指定数据库某个交易表指定bill指定条件范围的ID数据；进行组合生产拆分任务
 *
 */
public class SpDataSplitTask implements Callable<String> {
    /**
     * Holds one counter per constructing thread, so all tasks created on that thread draw from the
     * same sequence and never reuse a number. The counter starts at 1 and is not reset between
     * parents.
     */
    private static final ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();
    private final AtomicInteger taskCount;
    private final DynamicObject parentTask;
    private final SparseSeqParam sparseSeqParam;
    private final String bill;

    /**
     * Appends the six-digit counter to the parent's task number: parent P with counter 7 gives
     * P_000007, and values above 999999 print in full. getAndIncrement keeps numbers distinct even
     * when instances sharing a counter run call on different threads.
     */
    private String buildTaskNo(NumberFormat mat) {
        return parentTask.getString("taskno") + '_' + mat.format(this.taskCount.getAndIncrement());
    }

    public SpDataSplitTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam, String bill) {
        AtomicInteger taskCount = TASK_COUNT.get();
        if (taskCount == null) {
            taskCount = new AtomicInteger(1);
            TASK_COUNT.set(taskCount);
        }
        this.taskCount = taskCount;
        this.parentTask = parentTask;
        this.sparseSeqParam = sparseSeqParam;
        this.bill = bill;
    }

    private String buildMsgAppId() {
        // The app id is read from the metadata of the parent task's bal entity, so all tasks of
        // one parent carry the same msgappid.
        String entity = parentTask.getString("bal.id");
        return MetadataServiceHelper.getDataEntityType(entity).getAppId();
    }

    @Override
    public String call() throws Exception {
        SparseSeq sparseSeq = null;
        // Declared outside the try so the failure path can return it; it stays empty if reading
        // the trace id itself fails.
        String traceId = "";
        try {
            traceId = TraceIdUtil.getCurrentTraceIdString();
            NumberFormat mat = new DecimalFormat("000000");
            long userId = RequestContext.getOrCreate().getCurrUserId();
            Date now = new Date();

            sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);
            List<DynamicObject> tasks = new ArrayList<>(1000);
            long sparseSeqId = sparseSeq.getId();
            String msgAppId = buildMsgAppId();
            while (sparseSeq.hasNext()) {
                long[] idRange = sparseSeq.next();
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_spdata_split_task");
                task.set("taskno", buildTaskNo(mat));
                task.set("msgappid", msgAppId);
                task.set("bill", bill);
                task.set("managertraceid", traceId);
                task.set("parenttask", parentTask.getPkValue());
                task.set("sparseseq", sparseSeqId);
                task.set("fromid", idRange[0]);
                task.set("toid", idRange[1]);
                task.set("status", "A");
                task.set("creater", userId);
                task.set("createdate", now);
                tasks.add(task);
                // Flushing at 1000 bounds memory. Because each batch commits in its own
                // transaction, a later failure leaves the earlier batches saved.
                if (tasks.size() >= 1000) {
                    saveTasks(tasks);
                    tasks.clear();
                }
            }
            if (!tasks.isEmpty()) {
                saveTasks(tasks);
            }
        } catch (Throwable error) {
            BalLogUtil.error("SpDataSplitTask.error:", error);
            // A non-null result tells the caller this table failed and gives the trace id of the
            // failing run.
            return traceId;
        } finally {
            if (sparseSeq != null) {
                sparseSeq.close();
            }
        }
        return null;
    }

    private void saveTasks(List<DynamicObject> tasks) {
        try (TXHandle tx = TX.requiresNew("saveTasks")) {
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        }
    }
}
