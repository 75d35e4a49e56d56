package kd.bos.biz.balance.rule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.core.BalManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Set-up shared by the balance update tests: deploys, bills, operations, table reads. */
public final class UpdateTestData {
    private static final DBRoute SYS = DBRoute.of("sys");

    private UpdateTestData() {
    }

    /** The example, and the test bill upd_bill with its models upd_bal_a (policy A) and upd_bal_b (B). */
    public static void deploy() {
        Host.deploy(Paths.get("example/metadata"));
        Host.deploy(Paths.get("src/test/resources/balupdate"));
    }

    public static String unique(String prefix) {
        // nanoTime keeps numbers and materials apart across tests and runs that share the store.
        return prefix + System.nanoTime();
    }

    /** Saves a bill whose entry rows hold the values of the entry fields; gives its id. */
    public static Object saveBill(String entity, String billNo, String[] fields, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("bizdate", new Date());
        // Values go to fields by index, so each row needs at least as many values as there are
        // fields. No rows gives a bill without entries.
        for (Object[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            for (int i = 0; i < fields.length; i++) {
                entry.set(fields[i], row[i]);
            }
        }
        assertTrue(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill}, null).isSuccess());
        // Read after the save, which is where the key is set.
        return bill.getPkValue();
    }

    /** A demo_inv_bill of one entry on warehouse W1. */
    public static Object demoBill(String billNo, String material, int qty) {
        return saveBill("demo_inv_bill", billNo, new String[] {"material", "warehouse", "qty"},
            new Object[] {material, "W1", new BigDecimal(qty)});
    }

    /** Runs the operation on the stored bill, then waits until the queues it fed are done. */
    public static void run(String op, String entity, Object id) {
        OperationResult result = OperationServiceHelper.executeOperate(op, entity, new Object[] {id}, null);
        assertTrue(result.isSuccess(), result.getMessage());
        // Assertions after run see the async work done, unless a notify lock keeps it pending.
        Host.awaitIdle(60000);
    }

    public static void execute(String sql, Object... params) {
        // The explicit type argument makes the whole params array one batch row instead of
        // spreading it into elements.
        DB.executeBatch(SYS, sql, List.<Object[]>of(params));
    }

    public static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet data = DB.queryDataSet("updateTest", SYS, sql, params)) {
            for (Row row : data) {
                Object[] values = new Object[data.getRowMeta().getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** The first column of the first row, null without rows; decimals without trailing zeros. */
    public static Object value(String sql, Object... params) {
        List<Object[]> rows = rows(sql, params);
        // null when there are no rows; use count to tell an empty result from a null column.
        Object value = rows.isEmpty() ? null : rows.get(0)[0];
        // Stripping makes 8.0000 equal to dec(8): BigDecimal.equals also compares the scale.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }

    public static int count(String sql, Object... params) {
        return rows(sql, params).size();
    }

    public static BigDecimal dec(int value) {
        return new BigDecimal(value);
    }

    /**
     * Runs the work while the model's notify lock is taken, as by another node: the async steps
     * after a bill operation stay pending; then the model is notified again and they carry on.
     */
    public static void withNotifyHeld(String bal, boolean partAsync, Runnable work) {
        NotifyMsg msg = new NotifyMsg("sys", "demo", bal, partAsync);
        // Earlier work is drained first, so only the steps of the given work stay pending.
        Host.awaitIdle(60000);
        try (DLock lock = DLock.create(msg.getDLockKey())) {
            // tryLock must succeed at once; if the lock is held elsewhere, the test fails instead
            // of waiting.
            assertTrue(lock.tryLock());
            work.run();
        } finally {
            // Runs even when the work fails, so pending steps never linger. The lock is already
            // released here, since try-with-resources closes it before finally runs.
            BalManager.notifyMQConsumer(msg);
            Host.awaitIdle(60000);
        }
    }
}
