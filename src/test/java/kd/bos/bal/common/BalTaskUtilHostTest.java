package kd.bos.bal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A task published by the module on its queue is run by BalCheckTaskConsumer.
 */
class BalTaskUtilHostTest {

    @Test
    void publishedTaskReachesCheckTaskConsumer() {
        Host.start();
        System.clearProperty("bal.service.type");
        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject("bal_check_repair");
        parent.set("taskno", "host-mq");
        parent.set("tasktype", "A");
        parent.set("opresult", "D");
        SaveServiceHelper.save(new DynamicObject[] {parent});
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_task");
        task.set("taskno", "host-mq-1");
        task.set("parenttask", parent.getPkValue());
        task.set("status", TaskMsg.STATUS_CREATE);
        task.set("runstatus", TaskMsg.RUN_STATUS_ING);
        SaveServiceHelper.save(new DynamicObject[] {task});

        TaskMsg msg = new TaskMsg("bal", (Long) task.getPkValue(), TaskMsg.MODE_RETRY);
        BalTaskUtil.publishTasks(List.of(msg));
        assertTrue(msg.isPubSuccess());
        assertTrue(Host.awaitIdle(30000));

        // the consumer's handler marks a task of a stopped parent as failed, and every run as over
        DynamicObject done = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "bal_check_repair_task");
        assertEquals(TaskMsg.STATUS_ERROR, done.getString("status"));
        assertEquals("父任务已手工终止，不能再执行操作。", done.getString("errormsg_tag"));
        assertEquals(TaskMsg.RUN_STATUS_OVER, done.getString("runstatus"));
    }
}
