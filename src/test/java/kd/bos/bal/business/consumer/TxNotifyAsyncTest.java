/*
 * Tests how an audited bill's work on the part-async (B) and all-async (C) balance models reaches
 * the balance tables. Each test saves bills of a fresh material, so balances from other tests
 * never mix in. Asynchronous work is awaited through AsyncBills before any balance is read. Some
 * tests hold back the notice or hand-craft queue rows and messages, then feed them straight to
 * BalUpdateService to drive one step at a time.
 */
package kd.bos.bal.business.consumer;

import static kd.bos.bal.business.consumer.AsyncBills.A;
import static kd.bos.bal.business.consumer.AsyncBills.B;
import static kd.bos.bal.business.consumer.AsyncBills.C;
import static kd.bos.bal.business.consumer.AsyncBills.count;
import static kd.bos.bal.business.consumer.AsyncBills.qty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.mservice.BalUpdateService;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Jobs 2, 3 and 4: an audited bill's work on the part-async (B) and all-async (C) models goes
 * bal.tx_notify -> bal.tx_update / bal.recal (or BalUpdateService by RPC) into the balances.
 */
class TxNotifyAsyncTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    @Test
    void auditAndUnauditReachPartAndAllAsyncBalancesThroughTheQueues() {
        // Both bills use the same material, so B and C must sum them: 8 + 2 = 10.
        String m = AsyncBills.material("MQ");
        Object bill = AsyncBills.saveBill(m, "8");
        Object other = AsyncBills.saveBill(m, "2");
        // Both bills are audited in one operation, and the test waits until neither has work
        // updating or queued.
        AsyncBills.op("audit", bill, other);
        AsyncBills.await(() -> AsyncBills.done(bill) && AsyncBills.done(other));
        assertEquals("10", qty(B, m));
        assertEquals("10", qty(C, m));
        // the temporary snapshots moved to the snapshots
        assertEquals(0, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", bill));
        assertEquals(1, count("SELECT FID FROM " + B + "_sp WHERE FBILLID = ?", bill));
        assertEquals(1, count("SELECT FID FROM " + C + "_sp WHERE FBILLID = ?", bill));

        // Unauditing only the bill of 8 leaves 10 - 8 = 2 from the other bill on both models.
        AsyncBills.op("unaudit", bill);
        AsyncBills.await(() -> AsyncBills.done(bill));
        assertEquals("2", qty(B, m));
        assertEquals("2", qty(C, m));
    }

    @Test
    void unauditOfABillWithPendingWorkAppliesOrMergesItFirst() {
        String m = AsyncBills.material("PD");
        Object bill = AsyncBills.saveBill(m, "5");
        // The audit's work is left waiting in the async tables, so the unaudit below meets pending
        // work of the same bill.
        AsyncBills.auditWithoutNotice(bill);
        AsyncBills.op("unaudit", bill);
        // the pending part-async audit was applied before the unaudit's own work was queued
        assertEquals("5", qty(B, m));
        AsyncBills.await(() -> AsyncBills.done(bill));
        assertEquals("0", qty(B, m));
        // the all-async audit and unaudit were merged into the last one: no record was made
        assertEquals(0, count("SELECT FID FROM " + C + " WHERE FMATERIAL = ?", m));
    }

    @Test
    void rpcServiceRunsTheSameChain() {
        String m = AsyncBills.material("RPC");
        Object bill = AsyncBills.saveBill(m, "4");
        // The property routes the async work by RPC for this audit only. The finally block clears
        // it even when the wait fails, so later tests use the default route.
        System.setProperty("bal.service.type", "rpc");
        try {
            AsyncBills.op("audit", bill);
            AsyncBills.await(() -> AsyncBills.done(bill));
        } finally {
            System.clearProperty("bal.service.type");
        }
        assertEquals("4", qty(B, m));
        assertEquals("4", qty(C, m));
    }

    @Test
    void txUpdateUndoesTransactionsTheBillRolledBack() {
        String m = AsyncBills.material("RB");
        Object bill = AsyncBills.saveBill(m, "6");
        AsyncBills.auditWithoutNotice(bill);
        // policy A applied the balance at once, B waits for its transaction
        assertEquals("6", qty(A, m));
        assertEquals("0", qty(B, m));
        Object txA = AsyncBills.updatingTxs(A, bill).get(0);
        Object txB = AsyncBills.updatingTxs(B, bill).get(0);
        // the bill's transaction rolled back: its transaction rows are gone
        AsyncBills.update("DELETE FROM " + A + "_tx WHERE FTXID = ?", txA);
        AsyncBills.update("DELETE FROM " + B + "_tx WHERE FTXID = ?", txB);

        BalUpdateService service = new BalUpdateService();
        // Each model gets a message naming its own transaction, and "1" means the message was
        // accepted. The wait then covers the undo: A goes back from 6 to 0 and no temporary
        // snapshot is left.
        assertEquals("1", service.mockTxMsg("demo_inv_bal", txMsg("demo_inv_bal", txA)));
        assertEquals("1", service.mockTxMsg("demo_inv_bal_b", txMsg("demo_inv_bal_b", txB)));
        AsyncBills.await(() -> AsyncBills.updatingTxs(A, bill).isEmpty() && AsyncBills.updatingTxs(B, bill).isEmpty());
        assertEquals("0", qty(A, m));
        assertEquals("0", qty(B, m));
        assertEquals(0, count("SELECT FID FROM " + A + "_tp WHERE FBILLID = ?", bill));
        assertEquals(0, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", bill));
    }

    @Test
    void auditRolledBackWithItsTransactionLeavesNoAsyncWork() {
        String m = AsyncBills.material("TR");
        Object bill = AsyncBills.saveBill(m, "4");
        // The audit runs inside an outer transaction that is then marked for rollback, so all of
        // its work, queued work included, must disappear with it.
        try (TXHandle tx = TX.required()) {
            AsyncBills.op("audit", bill);
            tx.markRollback();
        }
        AsyncBills.settle();
        assertEquals("0", qty(A, m));
        assertEquals("0", qty(B, m));
        assertEquals("0", qty(C, m));
        assertEquals(0, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", bill));
        assertTrue(AsyncBills.done(bill));
    }

    @Test
    void recalMessageIsAppliedOnceAndOnlyForTheRulesOperation() {
        String m = AsyncBills.material("RC");
        Object bill = AsyncBills.saveBill(m, "3");
        AsyncBills.auditWithoutNotice(bill);
        // the notify task's move of the bill's async row to the queue it publishes from
        Object id = AsyncBills.column("SELECT FID FROM " + C + "_aq WHERE FBILLID = ?", bill).get(0);
        String cols = "FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME";
        AsyncBills.update("INSERT INTO " + C + "_as (" + cols + ") SELECT " + cols + " FROM " + C + "_aq WHERE FID = ?", id);
        AsyncBills.update("DELETE FROM " + C + "_aq WHERE FID = ?", id);

        BalUpdateService service = new BalUpdateService();
        // The message carries op "save" while the row was queued by the audit rule, so it is not
        // applied and the row stays in _as.
        assertEquals("1", service.mockReUpdateMsg("demo_inv_bal_c", recalMsg(id, "save")));
        AsyncBills.settle();
        assertEquals(1, count("SELECT FID FROM " + C + "_as WHERE FID = ?", id));

        String msg = recalMsg(id, "audit");
        // The matching op applies the quantity of 3. Sending the same message again must change
        // nothing, because the row it refers to has already left _as.
        service.mockReUpdateMsg("demo_inv_bal_c", msg);
        AsyncBills.await(() -> "3".equals(qty(C, m)));
        service.mockReUpdateMsg("demo_inv_bal_c", msg);
        AsyncBills.settle();
        assertEquals("3", qty(C, m));
        assertEquals(0, count("SELECT FID FROM " + C + "_as WHERE FID = ?", id));
    }

    /**
     * Builds a recalculation message for the audit rule of model C, naming one queued row id in
     * the sys database.
     */
    private static String recalMsg(Object id, String op) {
        JSONObject msg = new JSONObject();
        msg.put("db", "sys");
        msg.put("appid", "demo");
        msg.put("op", op);
        msg.put("ids", List.of(id));
        msg.put("ruleId", "demo_inv_bal_c_audit");
        return msg.toJSONString();
    }

    /**
     * Builds a transaction message for one balance model, with the single transaction id given as
     * a string.
     */
    private static String txMsg(String bal, Object tx) {
        JSONObject msg = new JSONObject();
        msg.put("db", "sys");
        msg.put("bal", bal);
        msg.put("appid", "demo");
        msg.put("txs", String.valueOf(tx));
        return msg.toJSONString();
    }
}
