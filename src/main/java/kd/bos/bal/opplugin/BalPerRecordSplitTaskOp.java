/*
 * Drives per-record split tasks through three operations. saveandrun fills in the task fields of a
 * new task, while retry and goon set status to A, refresh the trace id on every selected task and
 * save them. After the transaction, each affected task is published as one TaskMsg in group 4:
 * type A for saveandrun and retry, type B for goon. A failed publish sets status E, and the task
 * is saved again in its own transaction. The validator checks only saveandrun records.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

public class BalPerRecordSplitTaskOp extends AbstractOperationServicePlugIn {
    public static final String OP_RETRY = "retry";
    public static final String OP_GOON = "goon";
    public static final String OP_SAVE = "saveandrun";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded because the save, retry and publish paths read or write them.
        List<String> keys = e.getFieldKeys();
        keys.add("bal");
        keys.add("period");
        keys.add("status");
        keys.add("msgappid");
        keys.add("managertraceid");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added straight into the validator list; SaveValidator ignores any other operation key.
        e.getValidators().add(new SaveValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }
        String key = e.getOperationKey();
        // Any operation key other than the three constants throws a RuntimeException, which aborts
        // the operation.
        switch (key) {
            case OP_SAVE:
                setTaskInfo4Save(datas);
                break;
            case OP_GOON:
            case OP_RETRY:
                setTaskInfoAndSave(datas);
                break;
            default:
                throw new RuntimeException("op=" + key + " not supported");
        }
    }

    private void setTaskInfoAndSave(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            data.set("managertraceid", TraceIdUtil.getCurrentTraceIdString());
            data.set("status", "A");
        }
        // Saved explicitly inside the operation transaction, so status A and the new trace id are
        // stored before publishing starts.
        SaveServiceHelper.save(datas);
    }

    private void setTaskInfo4Save(DynamicObject[] dataEntities) {
        // Only the first entity is filled in, and only that entity is published for saveandrun.
        DynamicObject data = dataEntities[0];
        String balName = data.getString("bal.id");
        int period = data.getInt("period");
        // 当前就是TaskNo
        data.set("taskno", balName + "_" + period);

        // taskno is the bal id plus the period, so period 202403 gives "<bal id>_202403". The app
        // id of the balance table's entity becomes msgappid, which publishTasks passes to TaskMsg.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        data.set("msgappid", type.getAppId());
        data.set("status", "A");
        data.set("managertraceid", TraceIdUtil.getCurrentTraceIdString());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas == null || datas.length == 0) {
            return;
        }
        String key = e.getOperationKey();
        switch (key) {
            case OP_SAVE:
                publishTasks(datas[0], "A");
                break;
            case OP_RETRY:
                for (DynamicObject data : datas) {
                    publishTasks(data, "A");
                }
                break;
            case OP_GOON:
                for (DynamicObject data : datas) {
                    publishTasks(data, "B");
                }
                break;
            default:
                throw new RuntimeException("op=" + key + " not supported");
        }
    }

    private void publishTasks(DynamicObject data, String type) {
        // One message per call. publishTasks marks each TaskMsg, and a message that was not
        // published sets the task's status to E.
        List<TaskMsg> msgs = new ArrayList<>(1);
        msgs.add(new TaskMsg(data.getString("msgappid"), data.getLong("id"), type).setTaskGroup("4"));
        BalTaskUtil.publishTasks(msgs);
        List<Long> ids = msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        // 发送结果状态回写
        if (!ids.isEmpty()) {
            data.set("status", "E");
        }
        // 新事务重新回写前端看到的状态，以及TraceId
        try (TXHandle tx = TX.requiresNew("resavetask")) {
            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }

    static class SaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            // Only saveandrun is validated; retry and goon records pass unchecked.
            if (!OP_SAVE.equals(this.getOperateKey())) {
                return;
            }
            ExtendedDataEntity[] extDatas = this.getDataEntities();
            for (ExtendedDataEntity extData : extDatas) {
                validate4Save(extData);
            }
        }

        /**
         * A blank bal returns without checking the period. Otherwise the lowest two digits of
         * period are the month, so 202413 or 202400 is rejected.
         */
        private void validate4Save(ExtendedDataEntity extData) {
            DynamicObject data = extData.getDataEntity();
            // 引用属性必录
            String balName = data.getString("bal.id");
            if (StringUtils.isBlank(balName)) {
                return;
            }
            int period = data.getInt("period");
            // 检查期间低2位是否合法，先只支持1~12(不支持13)
            int month = period % 100;
            if (month < 1 || month > 12) {
                String msg = ResManager.loadKDString("归档期间字段输入不合法。", "BAL-E-0004", "bos-biz-balance");
                addErrorMessage(extData, msg);
                return;
            }
            // 检查是否有年字段，如果有则只能按年归档
            BalanceTB bal = BalanceTB.getBalanceTB(balName);
            // Tables with a YEAR_IN or YEAR_OUT column accept only month 1: 202401 passes, while
            // 202402 gets the error.
            boolean hasYearCol = !bal.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT).isEmpty();
            if (hasYearCol && period % 100 != 1) {
                String msg = ResManager.loadKDString("带年收发字段的余额表，只能按年第一期设置归档期间。", "BAL-E-0003", "bos-biz-balance");
                addErrorMessage(extData, msg);
            }
        }
    }
}
