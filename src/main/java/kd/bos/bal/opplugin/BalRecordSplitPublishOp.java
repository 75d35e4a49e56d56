/*
 * Publishes a record split job. The validator accepts a single job created within the last seven
 * days that has no child tasks yet. When a balance table is chosen, it also takes a version from
 * BalRecordSplitManager and stamps that version and the trace id onto the job. Before the
 * transaction, history tasks of bal_record_split_task are cleared. After it,
 * BalRecordSplitManager.buildTask builds the tasks from the first job.
 */
package kd.bos.bal.opplugin;

import java.util.Date;

import kd.bos.bal.business.archive.BalRecordSplitManager;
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

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 *     记录切割任务，发布任务
 * </pre>
 */
public class BalRecordSplitPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 清理历史任务
        BalTaskUtil.clearHistoryTask("bal_record_split_task");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] data = e.getDataEntities();
        // Only data[0] is used; the validator already rejects more than one entity.
        if (data.length > 0) {
            BalRecordSplitManager.buildTask(data[0]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublishTaskValidator());
    }

    private static class PublishTaskValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            if (dataExts.length > 1) {
                // Thrown rather than added as an entity error, so a batch aborts the whole
                // operation.
                throw new KDBizException(ResManager.loadKDString("不允许批量操作。",
                        "BalRecordSplitPublishOp_0", "bos-biz-balance"));
            }
            ExtendedDataEntity dataExt = dataExts[0];
            // 超过7天过期
            long limit = new Date().getTime() - 604800000L;
            Date createTime = dataExt.getDataEntity().getDate("createdate");
            if (createTime == null || createTime.getTime() < limit) {
                addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。",
                        "BalRecordSplitPublishOp_1", "bos-biz-balance"));
                return;
            }
            // 发布过任务的，不能再次发布
            if (hasTasks(dataExt)) {
                addErrorMessage(dataExt, ResManager.loadKDString("已存在任务，不能重复发布，点击查看子任务。",
                        "BalRecordSplitPublishOp_2", "bos-biz-balance"));
                return;
            }
            // 选择了余额表，需要发布到字段源
            String bal = dataExt.getDataEntity().getString("bal.id");
            // Without a bal, no version or trace id is written and the job passes.
            if (StringUtils.isBlank(bal)) {
                return;
            }
            // 在字段源上建锁获取版本号
            int ver = BalRecordSplitManager.applyVer4ColList(bal);
            // -1 means the lock was not obtained, so the job is rejected and can be retried later.
            if (ver == -1) {
                addErrorMessage(dataExt, ResManager.loadKDString("分布式锁暂时无法获取到，可稍后再重新操作。",
                        "BalRecordSplitPublishOp_3", "bos-biz-balance"));
                return;
            }
            // Set on the entity during validation so that the operation's save stores ver and
            // traceid.
            dataExt.getDataEntity().set("ver", ver);
            dataExt.getDataEntity().set("traceid", TraceIdUtil.getCurrentTraceIdString());
        }

        private boolean hasTasks(ExtendedDataEntity data) {
            Object id = data.getDataEntity().getPkValue();
            // A null or 0L key marks an unsaved job, which cannot have child tasks yet, so the
            // query is skipped.
            if (id == null || id.equals(0L)) {
                return false;
            }
            return QueryServiceHelper.exists("bal_record_split_task", new QFilter("parenttask", "=", id).toArray());
        }
    }

}
