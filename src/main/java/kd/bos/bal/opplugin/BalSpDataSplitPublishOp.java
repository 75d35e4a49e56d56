/*
 * Publishes one snapshot data split task. A validator first allows only a single record, rejects
 * records with no createdate or older than seven days and records that already have child tasks,
 * and otherwise stamps the current trace id. Before the transaction, old entries of
 * bal_spdata_split_task are cleared through BalTaskUtil. After it, BalSpDataSplitManager.buildTask
 * builds from the first record.
 */
package kd.bos.bal.opplugin;

import java.util.Date;

import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * @description 发布快照数据拆分任务
 */
public class BalSpDataSplitPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs on every execution, before any validation outcome is saved.
        BalTaskUtil.clearHistoryTask("bal_spdata_split_task");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] data = e.getDataEntities();
        // With null or empty data nothing is built, and only data[0] is used because the validator
        // allows a single record.
        if(data == null || data.length <= 0) {
            return;
        }

        BalSpDataSplitManager.buildTask(data[0]);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublishTaskValidator());
    }

    private static class PublishTaskValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = getDataEntities();
            // Throws instead of adding a per-record error, so a multi-record batch is stopped
            // outright.
            if(dataExts.length > 1) {
                throw new KDBizException(ResManager.loadKDString("不允许批量操作。",
                    "BalSpDataSplitPublishOp_0", "bos-biz-balance"));
            }
            ExtendedDataEntity dataExt = dataExts[0];

            // Seven days in milliseconds is 604,800,000, so a task created eight days ago falls
            // below the limit and is rejected.
            long limit = new Date().getTime() - 7L * 24L * 60L * 60L * 1000L;

            DynamicObject data = dataExt.getDataEntity();
            Date createTime = data.getDate("createdate");
            // A missing createdate is treated as expired.
            if(createTime == null || createTime.getTime() < limit) {
                addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。",
                    "BalSpDataSplitPublishOp_1", "bos-biz-balance"));
                return;
            }

            if(hasTasks(dataExt)) {
                addErrorMessage(dataExt, ResManager.loadKDString("已存在任务，不能重复发布，点击查看子任务。",
                    "BalSpDataSplitPublishOp_2", "bos-biz-balance"));
                return;
            }
            // The trace id is set only after both checks pass.
            data.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        }

        // 是否有子任务
        private boolean hasTasks(ExtendedDataEntity data) {
            Object id = data.getDataEntity().getPkValue();
            // A record whose primary key is null or Long 0 has no saved id, so it cannot have
            // child tasks.
            if(id == null || id.equals(0L)) {
                return false;
            }
            // Child tasks are bal_spdata_split_task rows whose parenttask equals this id.
            return QueryServiceHelper.exists("bal_spdata_split_task", new QFilter("parenttask", "=", id).toArray());
        }
    }
}
