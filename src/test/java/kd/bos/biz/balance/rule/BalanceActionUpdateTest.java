/*
 * Drives balance updates through bill operations and BalManager.doUpdate, then checks the result
 * in the balance, period, snapshot, log and T_BAL_UPDATING tables with SQL read through
 * UpdateTestData. Each test uses a unique material or bill number, so rows from other tests in the
 * shared tables don't match. Async models are tested by holding their notify lock with
 * withNotifyHeld, checking the pending state and then checking the state after re-notification.
 * Failure cases use refused, which expects a KDBizException and checks that the bill stayed in
 * status A.
 */
package kd.bos.biz.balance.rule;

import static kd.bos.biz.balance.rule.UpdateTestData.count;
import static kd.bos.biz.balance.rule.UpdateTestData.dec;
import static kd.bos.biz.balance.rule.UpdateTestData.demoBill;
import static kd.bos.biz.balance.rule.UpdateTestData.execute;
import static kd.bos.biz.balance.rule.UpdateTestData.run;
import static kd.bos.biz.balance.rule.UpdateTestData.unique;
import static kd.bos.biz.balance.rule.UpdateTestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.util.BalQueryUpdateTest;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 1: BalanceUpdateAction on the bill operations updates the balances through BalManager.doUpdate. */
class BalanceActionUpdateTest {
    private static final String BAL = "SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?";
    /**
     * Matches only period rows whose FQTY_BAL equals FQTY_IN for the material.
     */
    private static final String PER = "SELECT FQTY_BAL FROM t_demo_inv_perbal WHERE FMATERIAL = ? AND FQTY_BAL = FQTY_IN";
    /**
     * One snapshot row per bill: FSTATUS, and the quantity the snapshot holds.
     */
    private static final String SP = "SELECT FSTATUS, FQTY_SP FROM t_demo_inv_bal_sp WHERE FBILLID = ?";

    @BeforeAll
    static void deploy() {
        UpdateTestData.deploy();
    }

    /**
     * Returns the exception message. Its check that billstatus is still "A" proves the refused
     * operation left the bill unchanged.
     */
    private static String refused(String op, String entity, Object bill) {
        Executable call = () -> OperationServiceHelper.executeOperate(op, entity, new Object[] {bill}, null);
        String msg = assertThrows(KDBizException.class, call).getMessage();
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill, entity).getString("billstatus"));
        return msg;
    }

    @Test
    void auditAddsToTheBalancesAndUnauditTakesBack() {
        String material = unique("M");
        Object first = demoBill(material + "-1", material, 5);
        Object second = demoBill(material + "-2", material, 3);

        run("audit", "demo_inv_bill", first);
        // The first audit puts its qty of 5 into the balance, the period balance and an A
        // snapshot.
        assertEquals(dec(5), value(BAL, material));
        assertEquals(dec(5), value(PER, material));
        assertEquals("A", value(SP, first));
        assertEquals(1, count("SELECT FID FROM t_demo_inv_perbal_sp WHERE FBILLID = ? AND FSTATUS = 'A'", first));
        // This check has no bill filter: exactly one occurred-db row of type 2 is expected for
        // demo_inv_bal overall.
        assertEquals(1, count("SELECT FID FROM t_bal_occurred_dbs WHERE FBAL = 'demo_inv_bal' AND FTYPE = '2'"));
        // The log is found by its bill tag "[id]" for a successful audit; its FID then selects the
        // rule's detail row.
        Object log = value("SELECT FID FROM t_bal_balance_log WHERE FBILLIDS_TAG = ? AND FOP = 'audit' AND FTYPE = '1'"
            + " AND FRESULT = '1'", "[" + first + "]");
        assertEquals(1, count("SELECT FID FROM t_bal_balance_log_d WHERE FPARENTID = ? AND FRULENO = 'demo_inv_bal_audit'"
            + " AND FRULERESULT = '1' AND FSPDATACOUNT = 1", log));
        // A finished synchronous update leaves no in-progress row.
        assertEquals(0, count("SELECT FID FROM T_BAL_UPDATING WHERE FBILLID = ?", first));

        run("audit", "demo_inv_bill", second);
        // The same material still has one balance row: 5 + 3 = 8 is added into it, not into a new
        // row.
        assertEquals(1, count(BAL, material));
        assertEquals(dec(8), value(BAL, material));
        assertEquals(1, count(PER, material));
        assertEquals(dec(8), value(PER, material));

        run("unaudit", "demo_inv_bill", first);
        // Unauditing the first bill takes its 5 back: 8 - 5 = 3.
        assertEquals(dec(3), value(BAL, material));
        assertEquals(dec(3), value(PER, material));
        // snapshot policy A keeps the taken-back snapshot, marked B
        assertEquals(1, count(SP, first));
        assertEquals("B", value(SP, first));
        // The second bill's snapshot is untouched by the first bill's unaudit.
        assertEquals("A", value(SP, second));
    }

    @Test
    void failingRuleRollsBackTheWholeOperation() {
        String no = unique("F");
        Object bill = BalQueryUpdateTest.updBill(no, 1101L, "none", 4);
        // The test plugin refuses this one bill; finally resets failBill so other tests are not
        // refused.
        BalQueryUpdateTest.Plugin.failBill = bill;
        try {
            assertEquals("plugin refused", refused("audit", "upd_bill", bill));
        } finally {
            BalQueryUpdateTest.Plugin.failBill = null;
        }
        // upd_bal_a was updated before upd_bal_b failed: taken back
        assertEquals(BigDecimal.ZERO, value("SELECT FQTY FROM t_upd_bal_a WHERE FWAREHOUSE = ?", no));
        // Neither model keeps temp rows for the failed bill, and there is no in-progress row
        // either.
        assertEquals(0, count("SELECT FID FROM t_upd_bal_a_tp WHERE FBILLID = ?", bill));
        assertEquals(0, count("SELECT FID FROM t_upd_bal_b_tp WHERE FBILLID = ?", bill));
        assertEquals(0, count("SELECT FID FROM T_BAL_UPDATING WHERE FBILLID = ?", bill));
        String tag = "[" + bill + "]";
        // The failure is logged with FRESULT 0 and the plugin's message, and its detail row blames
        // upd_bal_b_audit.
        Object log = value("SELECT FID FROM t_bal_balance_log WHERE FBILLIDS_TAG = ? AND FTYPE = '1' AND FRESULT = '0'"
            + " AND FHEADMSG LIKE '%plugin refused%'", tag);
        assertEquals(1, count("SELECT FID FROM t_bal_balance_log_d WHERE FPARENTID = ? AND FRULENO = 'upd_bal_b_audit'"
            + " AND FRULERESULT = '0'", log));
        // A separate log row of type 0 is also expected for the same bill tag.
        assertEquals(1, count("SELECT FID FROM t_bal_balance_log WHERE FBILLIDS_TAG = ? AND FTYPE = '0'", tag));
    }

    @Test
    void partAndAllAsyncModelsLeavePendingWork() {
        String material = unique("Q");
        Object bill = demoBill(material, material, 6);
        // Model b is held as part-async and model c as all-async. The calls are nested, so both
        // locks are held while the audit runs.
        UpdateTestData.withNotifyHeld("demo_inv_bal_b", true, () -> UpdateTestData.withNotifyHeld("demo_inv_bal_c", false, () -> {
            run("audit", "demo_inv_bill", bill);
            // The FUPDATETIME of b's unsynced temp row serves as the transaction id looked up in
            // b's tx table.
            Object tx = value("SELECT FUPDATETIME FROM t_demo_inv_bal_b_tp WHERE FBILLID = ? AND FSYNC = '0'", bill);
            assertEquals(1, count("SELECT FTXID FROM t_demo_inv_bal_b_tx WHERE FTXID = ?", tx));
            // While the lock is held, b's balance stays at zero, and c has only a queued row and
            // no snapshot.
            assertEquals(BigDecimal.ZERO, value("SELECT FQTY FROM t_demo_inv_bal_b WHERE FMATERIAL = ?", material));
            assertEquals(1, count("SELECT FID FROM t_demo_inv_bal_c_aq WHERE FBILLID = ? AND FRULEID = 'demo_inv_bal_c_audit'", bill));
            assertEquals(0, count("SELECT FID FROM t_demo_inv_bal_c_sp WHERE FBILLID = ?", bill));
            // the notify consumers got the messages and found the models busy
            assertEquals("1", AppCache.get("bal").get("demo_inv_bal_b_sys_part", String.class));
            assertEquals("1", AppCache.get("bal").get("demo_inv_bal_c_sys_all", String.class));
        }));
        // After withNotifyHeld re-notifies each model and waits, both balances carry the bill's
        // qty of 6.
        assertEquals(dec(6), value("SELECT FQTY FROM t_demo_inv_bal_b WHERE FMATERIAL = ?", material));
        assertEquals(dec(6), value("SELECT FQTY FROM t_demo_inv_bal_c WHERE FMATERIAL = ?", material));
    }

    @Test
    void billStillUpdatingIsRefusedAndTheOptionOperationWaitsForIt() {
        String material = unique("W");
        Object bill = demoBill(material, material, 2);
        // A fake in-progress row from another instance marks the bill as still updating, so the
        // audit must be refused.
        long held = DB.genGlobalLongId();
        execute("INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,"
            + "FINSTANCEID,FOPFLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", held, bill, "sys", "demo", "demo_inv_bal",
            "demo_inv_bal_audit", "demo_inv_bill", new Date(), 1L, 1L, "other", 0);
        String msg = refused("audit", "demo_inv_bill", bill);
        // The refusal message names the material that is still pending.
        assertTrue(msg.startsWith("余额更新业务暂未异步处理完毕") && msg.contains(material), msg);

        UpdateTestData.withNotifyHeld("demo_inv_bal", true, () -> {
            // the other update ends while balupdate waits for it (bal_waittype_timeout 5000)
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                execute("DELETE FROM T_BAL_UPDATING WHERE FID = ?", held);
            }).start();
            run("balupdate", "demo_inv_bill", bill);
            // balupdate applied the bill's qty of 2, while the notify lock keeps its async work
            // pending.
            assertEquals(dec(2), value(BAL, material));
            // bal_op_flag marks the pending update
            assertEquals(7, value("SELECT FOPFLAG FROM T_BAL_UPDATING WHERE FBILLID = ?", bill));
        });
        // The manual run is logged under op manual_balupdate, and its row is gone once the
        // re-notified work ends.
        assertEquals(1, count("SELECT FID FROM t_bal_balance_log WHERE FBILLIDS_TAG = ? AND FOP = 'manual_balupdate'"
            + " AND FRESULT = '1'", "[" + bill + "]"));
        assertEquals(0, count("SELECT FID FROM T_BAL_UPDATING WHERE FBILLID = ?", bill));
    }

    @Test
    void moreThan10000BillsAreRefused() {
        Set<Object> ids = new HashSet<>();
        // The set holds 10001 ids, one more than the limit of 10000 that the expected message
        // names.
        for (long i = 1; i <= 10001; i++) {
            ids.add(i);
        }
        Executable call = () -> BalManager.doUpdate(new BalUpdateParam("audit", "demo_inv_bill", ids));
        assertEquals("余额更新失败：批量更新数不能大于10000。", assertThrows(KDBizException.class, call).getMessage());
    }
}
