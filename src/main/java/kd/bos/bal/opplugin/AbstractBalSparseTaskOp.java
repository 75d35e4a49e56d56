/*
 * Drives the retry, goon and repair operations on sparse sub-tasks. onPreparePropertys loads the
 * fields these operations need, and BalSparseValidator rejects records before anything runs.
 * endOperationTransaction then sends each operation to its own method, and all three take the same
 * path. buildTaskMsgs stamps the records and builds messages, saveByNewTx saves the records,
 * BalTaskUtil publishes the messages, and markTaskBusy flags the tasks whose message failed to
 * publish. Subclasses supply the sub-task entity and the task group, and can override the
 * validator hooks.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

class AbstractBalSparseTaskOp extends AbstractOperationServicePlugIn {

    public static final String OP_RETRY = "retry";
    public static final String OP_GOON = "goon";
    public static final String OP_REPAIR = "repair";

    /**
     * Used only by markTaskBusy to look up the table and the runstatus column; taskGroup is copied
     * onto every message that is built.
     */
    protected final String subTaskEntity;
    protected final String taskGroup;

    AbstractBalSparseTaskOp(String subTaskEntity, String taskGroup) {
        this.subTaskEntity = subTaskEntity;
        this.taskGroup = taskGroup;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
         // Loads the fields that the validator and the three operations read or write;
         // parenttask.opresult feeds the check for a stopped parent.
         List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parenttask");
        fieldKeys.add("parenttask.opresult");
        fieldKeys.add("msgappid");
        fieldKeys.add("managertraceid");
        fieldKeys.add("status");
        fieldKeys.add("runstatus");
        fieldKeys.add("resultdata_tag");
        fieldKeys.add("createdate");
    }

    /**
     * Stamps every record with the current trace id and runstatus "1". A message is built only
     * when msgappid is non-blank, so a record without one is still saved but is never published
     * and never reaches markTaskBusy. The type argument is the code that reTry, goOn and repair
     * each pass in.
     */
    private List<TaskMsg> buildTaskMsgs(DynamicObject[] datas, String type) {
        String managertraceid = TraceIdUtil.getCurrentTraceIdString();

        List<TaskMsg> msgs = new ArrayList<>(datas.length);
        for (DynamicObject info : datas) {
            info.set("managertraceid", managertraceid);
            info.set("runstatus", "1");

            String msgAppId = info.getString("msgappid");
            if (StringUtils.isNotBlank(msgAppId)) {
                msgs.add(new TaskMsg(msgAppId, info.getLong("id"), type)
                        .setTaskGroup(taskGroup));
            }
        }

        return msgs;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BalSparseValidator());
    }

    protected static class BalSparseValidator extends AbstractValidator {
        public void validate() {
            String key = getOperateKey();
            commonCheck();
            // Any other operation key gets only commonCheck; the three hooks are empty here and
            // are filled in by subclasses.
            switch (key) {
                case OP_RETRY:
                    reTryValidator();
                    break;
                case OP_GOON:
                    goOnValidator();
                    break;
                case OP_REPAIR:
                    repairValidator();
                    break;
            }
        }

        protected void repairValidator() {
        }

        /**
         * The two checks run independently, so one record can collect both errors. Example: a task
         * created eight days ago, or one with no createdate, fails the age check. A record whose
         * parent has opresult "D", the value the force-stop plugin writes, is also rejected.
         */
        protected void commonCheck() {
            // 7 days in milliseconds
            long limit = new Date().getTime() - 604800000L;
            ExtendedDataEntity[] dataExts = getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                Date createTime = dataExt.getDataEntity().getDate("createdate");
                if (createTime == null || createTime.getTime() < limit) {
                    addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。",
                            "BalSparseValidator_0", "bos-biz-balance"));
                }

                String opResult = dataExt.getDataEntity().getString("parenttask.opresult");
                if ("D".equals(opResult)) {
                    addErrorMessage(dataExt, ResManager.loadKDString("父任务已手工终止，不能再执行操作。",
                            "BalSparseValidator_1", "bos-biz-balance"));
                }
            }
        }

        protected void goOnValidator() {
        }

        protected void reTryValidator() {
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        // The three branches differ only in the message type code; an unknown key does nothing.
        switch (key) {
            case OP_RETRY:
                reTry(datas);
                break;
            case OP_GOON:
                goOn(datas);
                break;
            case OP_REPAIR:
                repair(datas);
                break;
        }
    }

    /**
     * Collects the ids of messages that publishTasks did not report as published and sets their
     * runstatus column to '3' with raw SQL. The table and column aliases come from the
     * subTaskEntity metadata, and the SQL runs against that entity's database route. If every
     * message was published, no SQL runs.
     */
    private void markTaskBusy(List<TaskMsg> msgs) {
        List<Long> ids = msgs.stream()
                .filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            MainEntityType task = MetadataServiceHelper.getDataEntityType(subTaskEntity);
            String tb = task.getAlias();
            String runStatusCol = task.findProperty("runstatus").getAlias();
            String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID " + QFUtil.getIdsFilter(ids);
            // The update runs in its own transaction; if execution fails, the transaction is
            // marked for rollback and the error is rethrown.
            try (TXHandle tx = TX.requiresNew("markTaskBusy")) {
                try {
                    DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    protected void goOn(DynamicObject[] datas) {
        // The order matters: the stamped trace id and runstatus are saved before the messages go
        // out, and markTaskBusy reads the publish results that publishTasks has just produced.
        List<TaskMsg> msgs = buildTaskMsgs(datas, "B");
        saveByNewTx(datas);
        BalTaskUtil.publishTasks(msgs);
        markTaskBusy(msgs);
    }

    protected void reTry(DynamicObject[] datas) {
        List<TaskMsg> msgs = buildTaskMsgs(datas, "A");
        saveByNewTx(datas);
        BalTaskUtil.publishTasks(msgs);
        markTaskBusy(msgs);
    }

    protected void repair(DynamicObject[] datas) {
        List<TaskMsg> msgs = buildTaskMsgs(datas, "C");
        saveByNewTx(datas);
        BalTaskUtil.publishTasks(msgs);
        markTaskBusy(msgs);
    }

    /**
     * Saves inside a transaction opened with TX.requiresNew; if the save throws, the transaction
     * is marked for rollback and the error is rethrown.
     */
    private void saveByNewTx(DynamicObject[] datas) {
        try (TXHandle tx = TX.requiresNew("BalRecordSplitTaskOp.savestatus")) {
            try {
                SaveServiceHelper.save(datas);
            } catch (Throwable ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }
}
