/*
 * Binds the sparse task operations to the bal_check_repair_task entity and task group "1". It also
 * adds checks based on the resultdata_tag and the parent task type. TaskOpValidator extends
 * BalSparseValidator, so the age check and the stopped-parent check still run before the checks
 * added here.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

import org.apache.commons.lang3.StringUtils;

public class BalCheckRepairTaskOp extends AbstractBalSparseTaskOp {
    public BalCheckRepairTaskOp() {
        super("bal_check_repair_task", "1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskOpValidator());
    }

    private static class TaskOpValidator extends BalSparseValidator {
        @Override
        protected void commonCheck() {
            super.commonCheck();
            // Runs for every operation key, but blocks only goon and repair.
            whenClearSpData();
        }

        @Override
        protected void repairValidator() {
            //只有存在差异数据才可以执行
            ExtendedDataEntity[] dataExts = getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                if (StringUtils.isBlank(dataExt.getDataEntity().getString("resultdata_tag"))) {
                    addErrorMessage(dataExt, ResManager.loadKDString("没有差异数据，不能执行修复差异。",
                            "BalCheckRepairTaskOp_1", "bos-biz-balance"));
                }
            }
        }

        @Override
        protected void goOnValidator() {
            //无差异数据才可以执行
            ExtendedDataEntity[] dataExts = getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                if (StringUtils.isNotBlank(dataExt.getDataEntity().getString("resultdata_tag"))) {
                    addErrorMessage(dataExt, ResManager.loadKDString("存在差异数据，需先执行修复差异。",
                            "BalCheckRepairTaskOp_2", "bos-biz-balance"));
                }
            }
        }

        private void whenClearSpData() {
            String key = getOperateKey();
            ExtendedDataEntity[] dataExts = getDataEntities();

            if (BalUtil.isMatch(key, OP_GOON, OP_REPAIR)) {
                for (ExtendedDataEntity dataExt : dataExts) {
                    // When the parent tasktype is "E", goon and repair are rejected and only retry
                    // is left open.
                    if ("E".equals(dataExt.getDataEntity().getString("parenttask.tasktype"))) {
                        addErrorMessage(dataExt, ResManager.loadKDString("任务类型为“清除已回滚的快照”，请使用重新执行按钮。",
                                "BalCheckRepairTaskOp_3", "bos-biz-balance"));
                    }
                }
            }
        }
    }
}
