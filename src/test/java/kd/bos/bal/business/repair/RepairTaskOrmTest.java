/*
 * Saves a sparse sequence record, a check-and-repair parent task and one sub-task pointing at
 * both. It then passes the sub-task id to the repair manager as a retry message and reloads the
 * sub-task. The assertions fix its end state: status E, run status 2, a fixed message in
 * errormsg_tag, a point key built from A, the sequence id and fromid, and the parent's balance
 * reached through a dotted path.
 */
package kd.bos.bal.business.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 7: a check sub-task whose parent task was force-stopped ends in error, its state saved. */
class RepairTaskOrmTest {

    @Test
    void subTaskOfAStoppedParentIsMarkedAsErrorAndOver() {
        DynamicObject seq = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");
        seq.set("actualtb", "t_orm_seq");
        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
        parent.set("taskno", "ORM-" + System.nanoTime());
        parent.set("tasktype", "A");
        parent.set("oprange", "A");
        parent.set("opresult", "D");
        parent.set("bal", "orm_bal");
        // seq and parent are saved before the sub-task is built so that their primary keys exist
        // when the sub-task refers to them.
        SaveServiceHelper.save(new DynamicObject[] {seq, parent});
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_task");
        task.set("parenttask", parent.getPkValue());
        task.set("sparseseq", seq.getPkValue());
        task.set("fromid", 100L);
        task.set("status", "B");
        task.set("runstatus", "1");
        task.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});

        // The message carries the application name, the sub-task id and retry mode; the reload
        // below reads what the manager saved.
        BalRepairManager.consumerTask(new TaskMsg("bal", task.getLong("id"), TaskMsg.MODE_RETRY));

        DynamicObject done = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "bal_check_repair_task");
        assertEquals("E", done.getString("status"));
        assertEquals("2", done.getString("runstatus"));
        assertTrue(done.getString("errormsg_tag").contains("父任务已手工终止"), done.getString("errormsg_tag"));
        // Underscores join A, the sequence record's id and fromid 100, e.g. A_<sequence id>_100.
        assertEquals("A_" + seq.getPkValue() + "_100", done.getString("pointkey"));
        assertEquals("orm_bal", done.getString("parenttask.bal.id"));
    }
}
