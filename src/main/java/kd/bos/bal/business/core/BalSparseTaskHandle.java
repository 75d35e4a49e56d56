/*
 * Builds sub-task rows for a parent task record, queues one message per sub-task, and later runs
 * each sub-task when a consumer delivers its message. buildTask locks the parent, saves it with
 * opresult "A", and lets the subclass write sub-tasks through addTask. publishTask then sends the
 * messages, moves the parent's "A" rows to status "B" and the parent to "B", and sets runstatus
 * "3" on rows whose publish failed. consumerTask loads and locks one sub-task, passes it to
 * handleTaskMsg, and always saves it with runstatus "2". Each status write runs in TX.requiresNew,
 * so it persists even if the caller's transaction rolls back.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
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

import org.apache.commons.lang3.StringUtils;

/**
 * 消息队列处理框架
 *
 */
public abstract class BalSparseTaskHandle {

    /**
     * 任务总表入口,如果有分组,一定要唯一
     */
    protected final String taskEntity;
    /**
     * 任务子表
     */
    protected final String subTaskEntity;

    /**
     * Attached to every TaskMsg that publishTask sends, through setTaskGroup.
     */
    protected final String taskGroup;

    protected BalSparseTaskHandle(String taskEntity, String subTaskEntity, String taskGroup) {
        this.taskEntity = taskEntity;
        this.subTaskEntity = subTaskEntity;
        this.taskGroup = taskGroup;
    }

    /**
     * publishTask runs only after addTask returns normally. Only a failure in addTask triggers
     * delTask cleanup; a later failure in publishTask goes to buildTask's catch without deleting
     * rows.
     */
    private void doBuildTask(DynamicObject taskInfo) {
        try {
            this.addTask(taskInfo);
        } catch (Throwable e) {
            // If delTask itself throws, its exception propagates in place of e.
            this.delTask(taskInfo);
            throw e;
        }
        this.publishTask(taskInfo);
    }

    /**
     * 在主表内任务提交之前使用这一步写入子任务
     */
    public void buildTask(DynamicObject taskInfo) {
        try {
            // The key is the parent entity name plus the primary key, so two buildTask calls for
            // the same parent record compete for one lock.
            String key = this.taskEntity + "_" + taskInfo.getPkValue();
            try (DLock lock = DLock.create(key)) {
                if (lock.tryLock()) {
                    this.checkTask(taskInfo);
                    // 关键代码，把状态设置进去，同时也要单独事务提交
                    this.setTaskUpdating(taskInfo);
                    this.doBuildTask(taskInfo);
                } else {
                    BalLogUtil.info("BalSparseTaskHandle.buildTask tryLock failed : key = " + key);
                }
            }
        } catch (Throwable e) {
            // Every Throwable from checkTask onward ends here and is not rethrown. The caller sees
            // the failure only through errorinfo_tag and opresult on the saved parent.
            try (TXHandle tx = TX.requiresNew()) {
                // 更新失败原因在单独的事务中完成，否则会因为整个任务失败而回滚，表现为什么都没发生
                taskInfo.set("errorinfo_tag", BalLogUtil.parseMsg(e, 1600));
                // opresult "B" is set in memory by updateSubTaskStatus before its save. A later
                // failure in markTaskBusy therefore leaves the parent at "B", while a failure in
                // checkTask or addTask gives "C".
                if (!"B".equals(taskInfo.getString("opresult"))) {
                    taskInfo.set("opresult", "C");
                }
                SaveServiceHelper.save(new DynamicObject[] {taskInfo});
            }
        }
    }

    /**
     * 校验任务数据
     */
    protected void checkTask(DynamicObject taskInfo) {

    }

    /**
     * 保存前改状态
     */
    private void setTaskUpdating(DynamicObject taskInfo) {
        // This commits the "A" state and clears the old error before any sub-task exists, so a
        // rerun does not keep a stale errorinfo_tag.
        taskInfo.set("opresult", "A");
        // 保存前状态，防止用户提交的数据有状态数据
        taskInfo.set("errorinfo_tag", null);
        taskInfo.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {taskInfo});
        }
    }

    /**
     * 被consumer监听到任务执行
     */
    public void consumerTask(TaskMsg msg) {
        // Declared outside the try so the catch and finally can tell whether loading succeeded; it
        // stays null if loadSingle threw.
        DynamicObject taskInfo = null;
        try {
            taskInfo = BusinessDataServiceHelper.loadSingle(msg.getTaskId(), this.subTaskEntity);
            // For a missing row the method returns here. The finally still runs but saves nothing,
            // because taskInfo is null.
            if (taskInfo == null) {
                BalLogUtil.info("TaskMsg not exsist:" + msg);
                return;
            }
            String lockKey = this.getLockKey4Consumer(msg, taskInfo);
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock()) {
                    // The trace id, error and param fields are reset before handling, so a rerun
                    // of a failed sub-task starts without the previous run's output.
                    taskInfo.set("tasktraceid", TraceIdUtil.getCurrentTraceIdString());
                    // 状态先清空，后面失败了重新处理的场景
                    taskInfo.set("errormsg_tag", null);
                    taskInfo.set("param_tag", null);
                    this.handleTaskMsg(msg, taskInfo);
                } else {
                    // When the lock is held elsewhere, the lock key and a message are recorded
                    // with status "E". The finally block then saves them with runstatus "2".
                    String errorMsg = ResManager.loadKDString("获取失败，任务已被他人发起在执行中，请刷新结果或几分钟后重试。",
                        "BalSparseTaskHandle_0", "bos-biz-balance");
                    taskInfo.set("errormsg_tag", "DLock=" + lockKey + errorMsg);
                    taskInfo.set("status", "E");
                    BalLogUtil.info("BalSparseTaskHandle getlock faild : " + lockKey);
                }
            }
        } catch (Throwable e) {
            this.consume4Error(e, msg, taskInfo);
        } finally {
            this.consume4finally(msg, taskInfo);
        }
    }

    /**
     * This is an overridable error hook. The default logs the error and, when the row was loaded,
     * sets status "E" and the parsed message limited by 1600.
     */
    protected void consume4Error(Throwable e, TaskMsg msg, DynamicObject taskInfo) {
        BalLogUtil.error("BalSparseTaskHandle.onMessage error", e);
        if (taskInfo != null) {
            taskInfo.set("status", "E");
            taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
        }
    }

    /**
     * This runs after success, failure and a missed lock alike. It sets runstatus "2" and saves in
     * a new transaction so the result survives the surrounding transaction.
     */
    protected void consume4finally(TaskMsg msg, DynamicObject taskInfo) {
        if (taskInfo != null) {
            try (TXHandle tx = TX.requiresNew()) {
                taskInfo.set("runstatus", "2");
                SaveServiceHelper.save(new DynamicObject[] {taskInfo});
            }
        }
    }

    /**
     * 获取DLock的key
     */
    protected String getLockKey4Consumer(TaskMsg msg, DynamicObject taskInfo) {
        // The default scope is one sub-task, for example subTaskEntity "x" and task id 42 give
        // "x_42". Overriding this changes which consumers exclude each other.
        return this.subTaskEntity + "_" + msg.getTaskId();
    }

    /**
     * 消费任务
     */
    protected abstract void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo);

    /**
     * 构建任务的实现逻辑
     */
    protected abstract void addTask(DynamicObject taskInfo);

    /**
     * 添加任务发送失败的时候，直接把跟任务相关的子任务全删除，重新补偿
     */
    private void delTask(DynamicObject taskInfo) {
        // Table and column names come from entity metadata aliases, so the SQL follows the mapped
        // table for subTaskEntity.
        MainEntityType task = MetadataServiceHelper.getDataEntityType(this.subTaskEntity);
        String tb = task.getAlias();
        String parentTaskCol = task.findProperty("parenttask").getAlias();
        String sql = "DELETE FROM " + tb + " WHERE " + parentTaskCol + "=" + taskInfo.getLong("id");
        taskInfo.set("opresult", "C");
        // The delete and the parent save share one new transaction, which is marked for rollback
        // on error, so either both take effect or neither does.
        try (TXHandle tx = TX.requiresNew("updateSubTaskStatus")) {
            try {
                DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                // 把当前错误信息记录到表中,最后一次记录生效
                // 最后一次生成是把之前所有已经生成的任务都清理掉,前面只需要记录错误即可
                SaveServiceHelper.save(new DynamicObject[] {taskInfo});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 发布任务
     */
    private void publishTask(DynamicObject taskInfo) {
        // Only rows whose parenttask equals the parent id are read, which means the rows addTask
        // just wrote plus any older ones still linked.
        List<TaskMsg> msgs = new ArrayList<>(16);
        long parentTaskId = taskInfo.getLong("id");
        QFilter fs = new QFilter("parenttask", "=", parentTaskId);
        try (DataSet data =
            QueryServiceHelper.queryDataSet("publishTask", this.subTaskEntity, "id,msgappid", fs.toArray(), null)) {
            for (Row row : data) {
                String msgAppId = row.getString("msgappid");
                // A row with a blank msgappid is never queued or marked busy. It still moves from
                // "A" to "B" in updateSubTaskStatus.
                if (StringUtils.isNotBlank(msgAppId)) {
                    msgs.add(new TaskMsg(msgAppId, row.getLong("id"), null).setTaskGroup(this.taskGroup));
                }
            }
        }
        // 发送任务到列队
        BalTaskUtil.publishTasks(msgs);
        // 发布完成，就完成了使命，修改为成功
        this.updateSubTaskStatus(taskInfo);
        // 发布失败的标记为繁忙
        this.markTaskBusy(msgs);
    }

    private void markTaskBusy(List<TaskMsg> msgs) {
        // Only messages with isPubSuccess false are collected. An empty list skips the SQL
        // entirely.
        List<Long> ids =
            msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            MainEntityType task = MetadataServiceHelper.getDataEntityType(this.subTaskEntity);
            String tb = task.getAlias();
            String statusCol = task.findProperty("status").getAlias();
            String runStatusCol = task.findProperty("runstatus").getAlias();
            String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID "
                + QFUtil.getIdsFilter(ids) + " AND " + statusCol + "='B' ";
            try (TXHandle tx = TX.requiresNew("markTaskBusy")) {
                try {
                    DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Only rows still at status "A" change, to status "B" and runstatus "1"; rows in any other
     * status are left as they are.
     */
    private void updateSubTaskStatus(DynamicObject taskInfo) {
        MainEntityType task = MetadataServiceHelper.getDataEntityType(this.subTaskEntity);
        String tb = task.getAlias();
        String statusCol = task.findProperty("status").getAlias();
        String runStatusCol = task.findProperty("runstatus").getAlias();
        String parentTaskCol = task.findProperty("parenttask").getAlias();
        String sql =
            "UPDATE " + tb + " SET " + statusCol + "='B',"
                + runStatusCol + "='1' WHERE " + parentTaskCol + "="
                + taskInfo.getLong("id") + " AND " + statusCol + "='A' ";
        // This is set before the transaction. If the save rolls back, the in-memory value stays
        // "B", which buildTask's catch then keeps.
        taskInfo.set("opresult", "B");
        try (TXHandle tx = TX.requiresNew("updateSubTaskStatus")) {
            try {
                DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                SaveServiceHelper.save(new DynamicObject[] {taskInfo});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Submits all callables first so they run in parallel, then waits on each in order. A failure
     * does not stop the remaining waits. The thrown RuntimeException wraps the last failure seen;
     * for example, if the second and third of three fail, the cause is the third. A null or empty
     * list returns at once.
     */
    protected void buildTask(List<Callable<String>> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        List<Future<String>> results = new ArrayList<>(tasks.size());
        for (Callable<String> task : tasks) {
            results.add(BalPoolUtil.submitByOtherExecutor(task));
        }
        Throwable t = null;
        for (Future<String> result : results) {
            try {
                // The 30-minute limit applies to each get separately, so the total wait can exceed
                // 30 minutes when several futures are slow.
                result.get(30, TimeUnit.MINUTES);
            } catch (Throwable e) {
                BalLogUtil.error("BalSparseTaskHandle.buildTask error", e);
                t = e;
            }
        }
        if (t != null) {
            throw new RuntimeException("BalSparseTaskHandle.buildTask error", t);
        }
    }
}
