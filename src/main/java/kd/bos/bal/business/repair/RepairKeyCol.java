/*
 * Checks and repairs the key column of balance rows in the balance table resolved from the task's
 * sequence entity name. checkData adds the ids returned by RepairTaskUtil.checkBalKeyCol to
 * resultId, and both repair paths pass ids to repairBalKeyCol.
 */
package kd.bos.bal.business.repair;

import java.util.List;
import java.util.TreeSet;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;

class RepairKeyCol extends RepairBase {
    private final BalanceTB bal;

    public RepairKeyCol(DynamicObject taskInfo) {
        super(taskInfo);
        this.bal = BalanceTB.getBalanceTB(this.seqEntityName);
    }

    @Override
    public void checkData(TreeSet<Object> balIds) {
        resultId.addAll(RepairTaskUtil.checkBalKeyCol(bal, balIds));
    }

    @Override
    protected void repair4Check(List<?> balIds) {
        RepairTaskUtil.repairBalKeyCol(bal, balIds);
    }

    @Override
    public void repairData(TreeSet<Object> balIds) {
        RepairTaskUtil.repairBalKeyCol(bal, balIds);
    }

    @Override
    protected void handleFs() {
        // Range D uses the parsed balance filter; otherwise a saved point raises fromId to its id,
        // and mode B then resumes from lastSuccessId when that is higher.
        if ("D".equals(opRange)) {
            appendFs(parseBalFs());
        } else if (point != null) {
            this.fromId = Math.max(this.point.getIdPoint(), fromId);
        }
        if ("B".equals(taskMode)) {
            this.fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
        }
    }

    @Override
    protected String getTaskType4Point() {
        return "A";
    }
}
