package kd.bos.bal.business.consumer;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Bills of the example on its balance models: demo_inv_bal (policy A), demo_inv_bal_b (B, part
 * async) and demo_inv_bal_c (C, all async), and what the async tables hold for them.
 */
public final class AsyncBills {
    public static final String A = "t_demo_inv_bal";
    public static final String B = "t_demo_inv_bal_b";
    public static final String C = "t_demo_inv_bal_c";
    private static final DBRoute DB_SYS = DBRoute.of("sys");

    private AsyncBills() {
    }

    public static void deploy() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
        // Cleared so a service type left by another test does not carry over into this one.
        System.clearProperty("bal.service.type");
    }

    /** A saved bill with one entry of a new material; its id. */
    public static Object saveBill(String material, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_inv_bill");
        // The material doubles as the bill number, and material() makes it differ per call, so
        // each bill's number differs too.
        bill.set("billno", material);
        bill.set("bizdate", new Date());
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("material", material);
        entry.set("warehouse", "W1");
        entry.set("qty", new BigDecimal(qty));
        check(OperationServiceHelper.executeOperate("save", "demo_inv_bill", new DynamicObject[] {bill}, null));
        // The id set on the bill by the save.
        return bill.getPkValue();
    }

    public static String material(String prefix) {
        // nanoTime makes materials differ between calls, so tests do not read each other's balance
        // rows.
        return prefix + System.nanoTime();
    }

    public static void op(String op, Object... billIds) {
        check(OperationServiceHelper.executeOperate(op, "demo_inv_bill", billIds, null));
    }

    /**
     * Audits the bill while the async service cannot be reached, so its notification is lost and
     * its work waits in the async tables.
     */
    public static void auditWithoutNotice(Object billId) {
        // Earlier queued work gets to run first, so it does not run under the "down" setting.
        settle();
        System.setProperty("bal.service.type", "down");
        try {
            op("audit", billId);
        } finally {
            // Cleared in finally so a failed audit does not leave the service down for later
            // tests.
            System.clearProperty("bal.service.type");
        }
    }

    /** Waits until all queued work has run; fails after two minutes. */
    public static void idle() {
        if (!Host.awaitIdle(120_000)) {
            throw new AssertionError("async work did not finish");
        }
    }

    /** Lets the queued work run (for at most a while: other tests may leave long work running). */
    public static void settle() {
        // The result is ignored: unlike idle(), a timeout here does not fail.
        Host.awaitIdle(10_000);
    }

    /** Waits until the queues and pools have brought about the condition; fails after a minute. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("async work did not finish");
            }
            // The condition is checked again about every 150 ms at most: up to 100 ms waiting for
            // idle, then a 50 ms pause.
            Host.awaitIdle(100);
            LockSupport.parkNanos(50_000_000L);
        }
    }

    /** No transaction of the bill is updating and no all-async work of it waits. */
    public static boolean done(Object billId) {
        // The bill is done only when all three tables hold nothing of it.
        return count("SELECT FID FROM T_BAL_UPDATING WHERE FBILLID = ?", billId) == 0
                && count("SELECT FID FROM " + C + "_aq WHERE FBILLID = ?", billId) == 0
                && count("SELECT FID FROM " + C + "_as WHERE FBILLID = ?", billId) == 0;
    }

    /** The balance of the material in the balance table (0 when it has no record). */
    public static String qty(String tb, String material) {
        List<Object> v = column("SELECT FQTY FROM " + tb + " WHERE FMATERIAL = ?", material);
        // Null or missing gives "0", and 10.000 gives "10", so results compare as plain strings.
        return v.isEmpty() || v.get(0) == null ? "0" : ((BigDecimal) v.get(0)).stripTrailingZeros().toPlainString();
    }

    /** The transactions of the bill on the balance table that are still updating. */
    public static List<Object> updatingTxs(String tb, Object billId) {
        // substring(2) drops the "t_" prefix: "t_demo_inv_bal_b" becomes "demo_inv_bal_b", the
        // balance name FBAL holds.
        return column("SELECT FTXID FROM T_BAL_UPDATING WHERE FBILLID = ? AND FBAL = ?", billId, tb.substring(2));
    }

    public static int count(String sql, Object... params) {
        return column(sql, params).size();
    }

    public static List<Object> column(String sql, Object... params) {
        List<Object> values = new ArrayList<>();
        try (DataSet data = DB.queryDataSet("AsyncBills", DB_SYS, sql, params)) {
            for (Row row : data) {
                values.add(row.get(0));
            }
        }
        return values;
    }

    public static void update(String sql, Object... params) {
        // Parameters are bound through SqlBuilder, not concatenated into the text.
        DB.update(DB_SYS, new SqlBuilder().append(sql, params));
    }

    private static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new AssertionError(result.getMessage());
        }
    }
}
