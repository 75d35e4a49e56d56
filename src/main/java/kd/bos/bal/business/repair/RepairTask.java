/*
 * Splits one sparse id sequence into consecutive id ranges and stores one new subtask record per
 * range under a parent task, tagged with the rule, bill, trace id and application id. The
 * constructor binds a counter that is shared by every instance built on the same thread, so
 * subtask numbers keep growing across sequences. call() walks the sequence, saves records in
 * batches of 1000, and closes the sequence afterwards. It returns null when it finishes normally
 * and the current trace id when anything is thrown.
 */
package kd.bos.bal.business.repair;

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
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 子任务
 */
class RepairTask implements Callable<String> {

    /**
     * One counter per constructing thread, so all subtasks created there for one parent draw
     * numbers from the same series.
     */
    private final static ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();
    private final AtomicInteger taskCount;
    private final String ruleId;
    private final String billName;
    private final DynamicObject parentTask;
    private final SparseSeqParam sparseSeqParam;

    /**
     * getAndIncrement keeps numbers distinct even if instances run concurrently; for example
     * parent taskno "T1" and counter 7 give "T1_000007".
     */
    private String buildTaskNo(NumberFormat mat) {
        return parentTask.getString("taskno") + "_" + mat.format(taskCount.getAndIncrement());
    }

    RepairTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam,
               String ruleId, String billName) {

        AtomicInteger taskCount = TASK_COUNT.get();
        if (taskCount == null) {
            taskCount = new AtomicInteger(1);
            TASK_COUNT.set(taskCount);
        }
        this.taskCount = taskCount;
        this.parentTask = parentTask;
        this.sparseSeqParam = sparseSeqParam;
        this.ruleId = ruleId;
        this.billName = billName;
    }

    /**
     * Uses the rule's entity when a rule id is given, otherwise the parent task's balance, and
     * returns that entity's application id.
     */
    private String buildMsgAppId() {
        String entity = StringUtils.isNotBlank(ruleId)
                ? UpdateRuleCache.getUpdateRuleFromCache(ruleId).getEntityNumber()
                : parentTask.getString("bal.id");
        return MetadataServiceHelper.getDataEntityType(entity).getAppId();
    }

    @Override
    public String call() throws Exception {
        SparseSeq sparseSeq = null;
        String traceId = "";
        try {
            // DecimalFormat is not thread-safe, so each call builds its own.
            NumberFormat mat = new DecimalFormat("000000");
            traceId = TraceIdUtil.getCurrentTraceIdString();
            long userId = RequestContext.getOrCreate().getCurrUserId();
            Date now = new Date();
            sparseSeq = SparseSeq.getSparseSeq(sparseSeqParam);
            List<DynamicObject> tasks = new ArrayList<>(1000);

            DynamicObject task = null;
            long[] idRange = null;
            long sparseSeqId = sparseSeq.getId();
            String msgAppId = buildMsgAppId();

            // Each next() yields a two-element range whose bounds are stored as fromid and toid;
            // every record starts with status "A".
            while (sparseSeq.hasNext()) {
                idRange = sparseSeq.next();
                task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_task");
                task.set("taskno", buildTaskNo(mat));
                task.set("msgappid", msgAppId);
                task.set("managertraceid", traceId);

                task.set("parenttask", parentTask.getPkValue());
                task.set("sparseseq", sparseSeqId);
                task.set("fromid", idRange[0]);
                task.set("toid", idRange[1]);
                task.set("rule", ruleId);
                task.set("bill", billName);
                task.set("status", "A");
                task.set("creater", userId);
                task.set("createdate", now);

                tasks.add(task);
                // Flushing at 1000 caps how many unsaved records are held in memory.
                if (tasks.size() >= 1000) {
                    saveTasks(tasks);
                    tasks.clear();
                }
            }

            if (!tasks.isEmpty()) {
                saveTasks(tasks);
            }
        } catch (Throwable e) {
            BalLogUtil.error("CheckTask.error:", e);
            return traceId;
        } finally {
            if (sparseSeq != null) {
                sparseSeq.close();
            }
        }

        return null;
    }

    /**
     * requiresNew keeps each batch out of any transaction the caller may already hold.
     */
    private void saveTasks(List<DynamicObject> tasks) {
        try (TXHandle tx = TX.requiresNew("saveTasks")) {
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        }
    }
}
