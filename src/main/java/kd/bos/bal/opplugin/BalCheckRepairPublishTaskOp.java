/*
 * Publishes a single check-repair task. Before it is saved, PublishTaskValidator checks the record
 * and normalises it. The validator rejects batches, old tasks, task numbers that start with
 * "auto", unsupported pairs of task type and operation range, and tasks that already have
 * sub-tasks. It then clears the fields that the chosen range does not use. Before the transaction,
 * BalAutoRepair clears invalid tasks. After it, BalRepairManager builds the check-repair task from
 * the first record.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.task.BalAutoRepair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

public class BalCheckRepairPublishTaskOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        BalAutoRepair.clearInvalidTasks();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The validator lets only one record through, so data[0] is the whole batch; with no
        // records, nothing is built.
        DynamicObject[] data = e.getDataEntities();
        if (data.length > 0) {
            BalRepairManager.buildCheckRepairTask(data[0]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublishTaskValidator());
    }

    private static class PublishTaskValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = getDataEntities();
            // A batch throws KDBizException, which aborts the whole operation instead of adding an
            // error to each record.
            if (dataExts.length > 1) {
                throw new KDBizException(ResManager.loadKDString("不允许批量操作。",
                        "BalCheckRepairPublishTaskOp_0", "bos-biz-balance"));
            }
            ExtendedDataEntity dataExt = dataExts[0];

            // 7 days in milliseconds
            long limit = System.currentTimeMillis() - 604800000L;
            // A task with no createdate, or one created more than seven days ago, fails here, and
            // the remaining checks are skipped.
            Date createTime = dataExt.getDataEntity().getDate("createdate");
            if (createTime == null || createTime.getTime() < limit) {
                addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。",
                        "BalCheckRepairPublishTaskOp_1", "bos-biz-balance"));
                return;
            }

            DynamicObject data = dataExt.getDataEntity();
            String taskType = data.getString("tasktype");
            String opRange = data.getString("oprange");
            // With no operation range there is nothing more to check or clear, so the record
            // passes with no traceid stamped.
            if (opRange == null) {
                return;
            }

            String taskNo = data.getString("taskno");
            // Only the first four characters are compared, ignoring case: "AUTO-01" and "autoX"
            // are rejected, while "aut" is too short to be checked.
            if (StringUtils.isNotBlank(taskNo) && taskNo.length() >= 4) {
                taskNo = taskNo.substring(0, 4);
                if (taskNo.equalsIgnoreCase("auto")) {
                    addErrorMessage(dataExt, ResManager.loadKDString("任务编号不能以auto开头，无论大小写。",
                            "BalCheckRepairPublishTaskOp_2", "bos-biz-balance"));
                    return;
                }
            }

            // Task types are checked in pairs against the ranges each pair allows. Any type not
            // listed throws instead of adding an error. For example, tasktype "J" with oprange "A"
            // fails, because J and E accept only "B".
            switch (taskType) {
                case "A":
                case "F":
                    if (isNotMatch(opRange, "A", "B", "D")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。",
                                "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "B":
                case "G":
                    if (isNotMatch(opRange, "A", "B", "C")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按单据条件操作”。",
                                "BalCheckRepairPublishTaskOp_4", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "D":
                case "I":
                    if (isNotMatch(opRange, "A", "B")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”。",
                                "BalCheckRepairPublishTaskOp_5", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "C":
                case "H":
                    if (isNotMatch(opRange, "A", "B", "D")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。",
                                "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                    break;
                case "J":
                case "E":
                    if (isNotMatch(opRange, "B")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“全量操作”。",
                                "BalCheckRepairPublishTaskOp_6", "bos-biz-balance"));
                        return;
                    }
                    break;
                default:
                    throw new KDBizException("tasktype: " + taskType + " not support");
            }

            // Range "C" filters by bill, so it needs a bill entity.
            if ("C".equals(opRange)) {
                if (StringUtils.isBlank(data.getString("bill.id"))) {
                    addErrorMessage(dataExt, ResManager.loadKDString("“按单据条件操作”时单据实体不能为空。",
                            "BalCheckRepairPublishTaskOp_7", "bos-biz-balance"));
                    return;
                }
            }

            // Stops a task from being published again once sub-tasks exist for it.
            if (hasTasks(dataExt)) {
                addErrorMessage(dataExt, ResManager.loadKDString("已存在任务，不能重复发布，点击查看子任务。",
                        "BalCheckRepairPublishTaskOp_8", "bos-biz-balance"));
                return;
            }

            // Balance filter fields are kept only for range "D", and bill filter fields only for
            // range "C"; the other range's fields are cleared.
            if (!opRange.equals("D")) {
                data.set("balfsinfo_tag", null);
                data.set("balfsinfo", null);
            }
            if (!opRange.equals("C")) {
                data.set("billfsinfo_tag", null);
                data.set("billfsinfo", null);
            }

            // Incremental range "A" and task types J and E use no id or time bounds, so all of
            // them are reset. Otherwise idset_tag is parsed and written back as a comma-joined
            // list, or null if nothing parsed. Example: "1,2,3" becomes "1,2,3".
            if (opRange.equals("A") || "J".equals(taskType) || "E".equals(taskType)) {
                data.set("idfrom", 0);
                data.set("idto", 0);
                data.set("timefrom", null);
                data.set("timeto", null);
                data.set("idset_tag", null);
                data.set("idset", null);
            } else {
                String idSetStr = tryParseIdSet(data);
                data.set("idset_tag", idSetStr);
                data.set("idset", null);
            }

            // Stamped last, so only a record that passes every check gets a trace id.
            data.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        }

        private String tryParseIdSet(DynamicObject data) {
            List<Long> ids = getIds(data);
            if (ids.isEmpty()) {
                return null;
            } else {
                return StringUtils.join(ids, ",");
            }
        }

        private boolean hasTasks(ExtendedDataEntity data) {
            // An unsaved record, with a null or 0 key, cannot have sub-tasks yet, so the query is
            // skipped.
            Object id = data.getDataEntity().getPkValue();
            if (id == null || id.equals(0L)) {
                return false;
            }

            QFilter[] filters = new QFilter("parenttask", "=", id).toArray();
            return QueryServiceHelper.exists("bal_check_repair_task", filters);
        }

        private boolean isNotMatch(String value, String... items) {
            return !BalUtil.isMatch(value, items);
        }

        private List<Long> getIds(DynamicObject data) {
            String ids = data.getString("idset_tag");
            if (StringUtils.isBlank(ids)) {
                return Collections.emptyList();
            }

            String[] idStr = ids.split(",");
            // Both the list capacity and the limit passed to tryParseLong are the entry count
            // capped at 1000; a list of 1500 ids gives 1000.
            int maxSize = Math.min(idStr.length, 1000);
            List<Long> idSet = new ArrayList<>(maxSize);
            BalUtil.tryParseLong(idStr, idSet, maxSize);
            return idSet;
        }
    }
}
