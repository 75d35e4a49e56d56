/*
 * Calls the list operations of bal_occurred_dbs on the sys rows of demo_inv_bal_b (type 2) and
 * demo_inv_bal_c (type 1); occurredDb finds each row and op passes the ids. notifymq must push the
 * work of a bill audited without notice through to both balances, and fill in a blank app. cleartx
 * must be refused while the bal_pollingAllTxs lock is held elsewhere. repairtb must recreate a
 * dropped async table and move a legacy transaction into the balance's own _tx table. mocktest
 * must report on this node and on the next.
 */
package kd.bos.bal.opplugin;

import static kd.bos.bal.business.consumer.AsyncBills.B;
import static kd.bos.bal.business.consumer.AsyncBills.C;
import static kd.bos.bal.business.consumer.AsyncBills.count;
import static kd.bos.bal.business.consumer.AsyncBills.qty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Jobs 2, 6 and 16 from the list of occurred databases (bal_occurred_dbs): notify the
 * consumers, clear stale transactions, rebuild and migrate the async tables, test the service.
 */
class OccurredDbOpsAsyncTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    @Test
    void notifyMqDispatchesPendingWorkAndFillsAMissingApp() {
        String m = AsyncBills.material("NM");
        Object bill = AsyncBills.saveBill(m, "9");
        // auditWithoutNotice leaves the balance updates pending, so both quantities reach 9 only
        // if notifymq dispatches them.
        AsyncBills.auditWithoutNotice(bill);
        Object bRow = occurredDb("demo_inv_bal_b", "2");
        Object cRow = occurredDb("demo_inv_bal_c", "1");
        // A single space stands in for an empty app; after notifymq the row must read demo again.
        AsyncBills.update("UPDATE t_bal_occurred_dbs SET FAPP = ' ' WHERE FID = ?", cRow);

        assertTrue(op("notifymq", bRow, cRow).isSuccess());
        // The dispatch runs asynchronously, so the test polls until both balances read 9 instead
        // of reading them once.
        AsyncBills.await(() -> "9".equals(qty(B, m)) && "9".equals(qty(C, m)));
        assertEquals("demo", AsyncBills.column("SELECT FAPP FROM t_bal_occurred_dbs WHERE FID = ?", cRow).get(0));
    }

    @Test
    void clearTxIsRefusedWhileAnotherPollRuns() {
        Object row = occurredDb("demo_inv_bal_b", "2");
        // Holding the lock here makes cleartx see a poll in progress. The try-with-resources
        // releases it, after which the same call succeeds.
        try (DLock lock = DLock.create("bal_pollingAllTxs")) {
            assertTrue(lock.tryLock());
            OperationResult refused = op("cleartx", row);
            assertFalse(refused.isSuccess());
            assertEquals("后台任务还在处理中，不必再次发起。", refused.getMessage());
        }
        assertTrue(op("cleartx", row).isSuccess());
    }

    @Test
    void repairTbRebuildsTheAsyncTableAndMovesLegacyTransactions() {
        AsyncBills.settle();
        DBRoute sys = DBRoute.of("sys");
        // Dropping demo_inv_bal_c's async table leaves repairtb a table to rebuild; it is looked
        // up afterwards by its upper-case name.
        DB.execute(sys, "DROP TABLE t_demo_inv_bal_c_as");
        // transactions an earlier version kept in one shared table
        DB.execute(sys, "CREATE TABLE IF NOT EXISTS T_BAL_BIZ_TXS (FTXID BIGINT NOT NULL, FBAL VARCHAR(100), FDB VARCHAR(100),"
                + " FCREATERID BIGINT, FCREATETIME DATETIME)");
        try {
            long tx = DB.genGlobalLongId();
            // A legacy transaction of demo_inv_bal_b on sys, with a fresh global id so the count
            // after the repair finds exactly this one.
            AsyncBills.update("INSERT INTO T_BAL_BIZ_TXS (FTXID, FBAL, FDB, FCREATERID, FCREATETIME) VALUES (?, 'demo_inv_bal_b', 'sys', 1, ?)", tx, new Date());

            // Both rows go in one call: the C row must get its table back, and the B row must get
            // its legacy transaction moved.
            assertTrue(op("repairtb", occurredDb("demo_inv_bal_c", "1"), occurredDb("demo_inv_bal_b", "2")).isSuccess());
            assertTrue(DB.exitsTable(sys, "T_DEMO_INV_BAL_C_AS"));
            assertEquals(1, count("SELECT FTXID FROM " + B + "_tx WHERE FTXID = ?", tx));
            assertEquals(0, count("SELECT FTXID FROM T_BAL_BIZ_TXS"));
        } finally {
            // The legacy table is dropped in every case, so other tests and reruns do not find it.
            DB.execute(sys, "DROP TABLE IF EXISTS T_BAL_BIZ_TXS");
        }
    }

    @Test
    void mockTestReportsThisNodeAndTheNext() {
        OperationResult result = op("mocktest", occurredDb("demo_inv_bal_b", "2"));
        assertTrue(result.isSuccess());
        assertTrue(result.getMessage().startsWith("检测结束：服务节点"), result.getMessage());
        // Splitting on the success phrase gives three parts only when the phrase occurs twice,
        // once for this node and once for the next.
        assertEquals(3, result.getMessage().split("运行成功").length, result.getMessage());
    }

    /**
     * Returns the FID of the sys occurred-database row with that balance and type; get(0) throws
     * if no such row exists.
     */
    private static Object occurredDb(String bal, String type) {
        return AsyncBills.column("SELECT FID FROM t_bal_occurred_dbs WHERE FBAL = ? AND FTYPE = ? AND FDB = 'sys'",
                bal, type).get(0);
    }

    /**
     * Runs the named operation on bal_occurred_dbs for the given row ids, with no extra options.
     */
    private static OperationResult op(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "bal_occurred_dbs", ids, null);
    }
}
