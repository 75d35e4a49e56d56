/*
 * Damages a demo_inv_bal balance, saves a bal_auto_repair entry for check item B, and runs the
 * bal_autorepair task on a separate thread, because the task keeps waiting after the repair. The
 * main thread polls for a finished repair task, then checks the repair record and the restored
 * quantity. Afterwards it interrupts each thread waiting in checkOver and joins the runner. The
 * runner's exception is kept in an AtomicReference, and its stack trace must show the
 * interruption.
 */
package kd.bos.bal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bal.formplugin.CheckTaskRepairTest;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Job 9: the scheduled auto repair builds a repair task for each check item of its balances. The
 * task then polls every 5 minutes; the test interrupts that wait once the repair is done.
 */
class AutoRepairTest {

    @BeforeAll
    static void start() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
    }

    @Test
    void scheduleRepairsTheDamagedBalance() throws Exception {
        // nanoTime gives a material no earlier run used, so the quantity read back belongs to this
        // test alone.
        String m = "AR" + System.nanoTime();
        CheckTaskRepairTest.audit(m, "5", null);
        // Adding 3 turns the audited 5 into 8; the repair must bring it back to 5.
        CheckTaskRepairTest.sql("UPDATE t_demo_inv_bal SET fqty=fqty+3 WHERE fmaterial=?", m);
        DynamicObject auto = BusinessDataServiceHelper.newDynamicObject("bal_auto_repair");
        auto.set("number", m);
        auto.set("bal", "demo_inv_bal");
        auto.set("checkitem", "B");
        auto.set("status", "1");
        // The schedule names the same task that the runner thread starts below.
        auto.set("schedule", "bal_autorepair");
        SaveServiceHelper.save(new DynamicObject[] {auto});

        AtomicReference<Throwable> error = new AtomicReference<>();
        // Whatever the task throws, the interruption included, is stored instead of being lost on
        // the runner thread.
        Thread runner = new Thread(() -> {
            try {
                Host.runTask("bal_autorepair", null);
            } catch (Throwable e) {
                error.set(e);
            }
        });
        try {
            runner.start();
            long end = System.currentTimeMillis() + 60000;
            // A repair task with status F whose parent has reason BalAutoRepairTask marks the
            // repair as done.
            QFilter byAuto = new QFilter("parenttask.reason", "=", "BalAutoRepairTask").and("status", "=", "F");
            while (!QueryServiceHelper.exists("bal_check_repair_task", byAuto.toArray())) {
                // Fails once 60 seconds have passed, checking every 200 ms.
                assertTrue(System.currentTimeMillis() < end, "not repaired");
                Thread.sleep(200);
            }
            DynamicObject task = QueryServiceHelper.queryOne("bal_check_repair", "taskno,tasktype,oprange",
                new QFilter("reason", "=", "BalAutoRepairTask").toArray());
            assertTrue(task.getString("taskno").startsWith("Auto_"));
            assertEquals("H,A", task.getString("tasktype") + "," + task.getString("oprange"));
            assertEquals(List.of("5"), CheckTaskRepairTest.rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));
        } finally {
            // Walks every live thread's stack and interrupts any thread with a checkOver frame,
            // which ends the task's poll wait.
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement e : t.getValue()) {
                    if ("checkOver".equals(e.getMethodName())) {
                        t.getKey().interrupt();
                    }
                }
            }
            // Waits at most 30 seconds for the runner, then deletes the auto repair entry even if
            // an assertion failed.
            runner.join(30000);
            DeleteServiceHelper.delete("bal_auto_repair", new QFilter("id", "=", auto.getPkValue()).toArray());
        }
        // Runs after the join, so error holds what the runner threw; with no error the stack trace
        // text lacks the phrase and the check fails.
        assertTrue(ExceptionUtils.getStackTrace(error.get()).contains("Task Interrupted"));
    }
}
