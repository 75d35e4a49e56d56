/*
 * Static entry points for balance check-and-repair. They build a repair task from a task record,
 * either on BalPoolUtil's other executor or on the caller's thread, consume task messages, and
 * recompute sparse-data sum balances by key columns or by balance ids. Each call makes a fresh
 * RepairTaskHandle or delegates to RepairTaskUtil, so nothing is kept here between calls.
 */
package kd.bos.bal.business.repair;

import java.util.Collection;
import java.util.List;

import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;

public class BalRepairManager {

    public static final String SUB_REPAIR_TASK = "bal_check_repair_task";
    /**
     * Entity name that RepairBase also queries directly for the parent task's filter and id-set
     * tags.
     */
    public static final String REPAIR_TASK = "bal_check_repair";

    /**
     * 异步创建稀疏表任务
     *
     * @param checkRepair taskInfo
     */
    public static void buildCheckRepairTask(final DynamicObject checkRepair) {
        BalPoolUtil.executeByOtherExecutor(() -> new RepairTaskHandle().buildTask(checkRepair));
    }

    /**
     * 同步创建稀疏表任务
     *
     * @param checkRepair taskInfo
     */
    public static void buildCheckRepairTaskSync(final DynamicObject checkRepair){
        new RepairTaskHandle().buildTask(checkRepair);
    }

    public static void consumerTask(final TaskMsg taskMsg) {
        new RepairTaskHandle().consumerTask(taskMsg);
    }

    public static void repairSpDataSumBalByKey(final BalanceTB bal, final List<String> keycols) {
        RepairTaskUtil.repairSpDataSumBalByKey(bal, keycols);
    }

    public static void repairSpDataSumBal(final BalanceTB bal, final Collection<Long> balIds) {
        RepairTaskUtil.repairSpDataSumBal(bal,balIds);
    }

}
