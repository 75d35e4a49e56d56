/*
 * Checks two scheduled tasks against bills whose balance work was left unfinished. Bills are
 * audited without their notice, so models B and C stay at zero until bal_autonotifyupdate
 * dispatches the work. The second test deletes the bills' transaction rows on A and B, leaving
 * only their updating records. It then ages one bill's T_BAL_UPDATING row by two hours and expects
 * bal_clearinvalidspdata to undo only that bill. AsyncBills is deployed once, and each test works
 * on its own material from AsyncBills.material, so quantities of other tests never mix in.
 */
package kd.bos.bal.task;

import static kd.bos.bal.business.consumer.AsyncBills.A;
import static kd.bos.bal.business.consumer.AsyncBills.B;
import static kd.bos.bal.business.consumer.AsyncBills.C;
import static kd.bos.bal.business.consumer.AsyncBills.count;
import static kd.bos.bal.business.consumer.AsyncBills.qty;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.host.Host;

/**
 * Jobs 2 and 6 as scheduled: BalAutoNotifyUpdate dispatches work whose notice was lost;
 * BalClearInvalidSpData undoes transactions that stayed "updating" after their bill rolled back.
 */
class PendingTxAsyncTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    @Test
    void autoNotifyDispatchesWorkWhoseNoticeWasLost() {
        String m = AsyncBills.material("AN");
        Object bill = AsyncBills.saveBill(m, "7");
        AsyncBills.auditWithoutNotice(bill);
        // Auditing without the notice leaves B and C untouched, though A is changed, as the later
        // check of 7 on A shows.
        assertEquals("0", qty(B, m));
        assertEquals("0", qty(C, m));

        Host.runTask("bal_autonotifyupdate", null);
        // The task only dispatches the work, so the test polls until the bill is done before
        // reading quantities.
        AsyncBills.await(() -> AsyncBills.done(bill));
        assertEquals("7", qty(B, m));
        assertEquals("7", qty(C, m));
        // Once the work is done, the bill's pending rows in B's _tp table and C's _aq table must
        // both be gone.
        assertEquals(0, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", bill));
        assertEquals(0, count("SELECT FID FROM " + C + "_aq WHERE FBILLID = ?", bill));
    }

    @Test
    void clearInvalidSpDataUndoesStaleTransactionsOnly() {
        String m = AsyncBills.material("CL");
        Object stale = AsyncBills.saveBill(m, "5");
        Object fresh = AsyncBills.saveBill(m, "2");
        AsyncBills.auditWithoutNotice(stale);
        AsyncBills.auditWithoutNotice(fresh);
        assertEquals("7", qty(A, m));
        // both bills rolled back without undoing their balance work; only the first is old enough
        for (Object bill : List.of(stale, fresh)) {
            // get(0) needs each bill to hold at least one updating transaction on A and on B.
            // Deleting its _tx row imitates a bill transaction that rolled back while the updating
            // record stayed behind.
            AsyncBills.update("DELETE FROM " + A + "_tx WHERE FTXID = ?", AsyncBills.updatingTxs(A, bill).get(0));
            AsyncBills.update("DELETE FROM " + B + "_tx WHERE FTXID = ?", AsyncBills.updatingTxs(B, bill).get(0));
        }
        // 2 * 3600_000 ms puts the stale bill's record two hours in the past, while the fresh bill
        // keeps its current creation time, so only the stale one counts as old enough.
        AsyncBills.update("UPDATE T_BAL_UPDATING SET FCREATETIME = ? WHERE FBILLID = ?",
                new Date(System.currentTimeMillis() - 2 * 3600_000L), stale);

        Host.runTask("bal_clearinvalidspdata", null);
        AsyncBills.await(() -> AsyncBills.updatingTxs(A, stale).isEmpty() && AsyncBills.updatingTxs(B, stale).isEmpty());
        // A drops from 7 to 2: the stale bill's 5 is undone and the fresh bill's 2 stays.
        assertEquals("2", qty(A, m));
        assertEquals("0", qty(B, m));
        assertEquals(0, count("SELECT FID FROM " + A + "_tp WHERE FBILLID = ?", stale));
        assertEquals(0, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", stale));
        // The fresh bill's work on B is left as it was: one updating transaction and one _tp row.
        assertEquals(1, AsyncBills.updatingTxs(B, fresh).size());
        assertEquals(1, count("SELECT FID FROM " + B + "_tp WHERE FBILLID = ?", fresh));
    }
}
