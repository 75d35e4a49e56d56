/*
 * Drives the admin operations of the balance model list bal_balanceinfo on demo_inv_bal. The first
 * test disables the model from the list, and checks that the cached BalanceTB is replaced and that
 * a new audit then reaches only demo_inv_perbal. It then checks that enabling the model brings
 * updates back. The second test drops the model's temporary snapshot table and checks that
 * rebuildtb recreates it with its columns.
 */
package kd.bos.bal.opplugin;

import static kd.bos.bal.business.consumer.AsyncBills.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.form.FormHost;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 15: the balance model admin operations on bal_balanceinfo. */
class BalTbAdminDesignTest {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    /** Saves and audits a bill of a new material; gives the material. */
    private static String audit() {
        String material = AsyncBills.material("EN");
        AsyncBills.op("audit", AsyncBills.saveBill(material, "5"));
        return material;
    }

    @Test
    void disableFromTheListSkipsTheModelUntilEnabled() {
        // Two lookups returning the same object show that getBalanceTB serves from a cache; after
        // the disable a different object must come back.
        BalanceTB cached = BalanceTB.getBalanceTB("demo_inv_bal");
        assertSame(cached, BalanceTB.getBalanceTB("demo_inv_bal"));
        FormHost list = FormHost.openList("bal_balanceinfo");
        list.selectPks("demo_inv_bal");
        assertTrue(list.itemClick("disable"));
        assertNotSame(cached, BalanceTB.getBalanceTB("demo_inv_bal"));
        assertFalse(BalanceTB.getBalanceTB("demo_inv_bal").isEnable());
        String material = audit();
        // With demo_inv_bal disabled, the audit writes no row to its table, while the
        // still-enabled demo_inv_perbal gets its row.
        assertEquals(0, count("SELECT FID FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));
        assertEquals(1, count("SELECT FID FROM t_demo_inv_perbal WHERE FMATERIAL = ?", material));

        list.selectPks("demo_inv_bal");
        assertTrue(list.itemClick("enable"));
        // Uses a fresh material after enabling, so the 5 read back comes from the re-enabled model
        // and not from the bill audited while it was off.
        assertEquals("5", AsyncBills.qty(AsyncBills.A, audit()));
    }

    @Test
    void rebuildTbMakesTheTemporarySnapshotTableAgain() {
        // The table is dropped outright, so only the operation can bring it back.
        DB.execute(ROUTE, "DROP TABLE T_DEMO_INV_BAL_TP");
        assertTrue(OperationServiceHelper.executeOperate("rebuildtb", "bal_balanceinfo", new Object[] {"demo_inv_bal"},
                null).isSuccess());
        assertTrue(DB.exitsTable(ROUTE, "T_DEMO_INV_BAL_TP"));
        // The column name is passed as the assertion message, so a failure names the missing
        // column.
        for (String col : new String[] {"FREADTYPE", "FMOVETYPE", "FSYNC", "FCOVERFLAG", "FQTY_SP"}) {
            assertTrue(DB.existColumn(ROUTE, "T_DEMO_INV_BAL_TP", col), col);
        }
    }
}
