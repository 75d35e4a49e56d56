package kd.bos.bal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 15: the balance model admin operations on bal_balanceinfo. */
class BalTbAdminDesignTest {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    @BeforeAll
    static void deploy() {
        Host.start();
        Host.deploy(Paths.get("src/test/resources/design"));
    }

    private static boolean run(String op, Object data) {
        return (data instanceof DynamicObject
                ? OperationServiceHelper.executeOperate(op, "bal_balanceinfo", new DynamicObject[] {(DynamicObject) data}, null)
                : OperationServiceHelper.executeOperate(op, "bal_balanceinfo", new Object[] {data}, null)).isSuccess();
    }

    @Test
    void enableAndDisableClearTheCachedModel() {
        BalanceTB cached = BalanceTB.getBalanceTB("dsn_bal");
        assertSame(cached, BalanceTB.getBalanceTB("dsn_bal"));
        assertTrue(run("enable", "dsn_bal"));
        assertNotSame(cached, BalanceTB.getBalanceTB("dsn_bal"));
        assertEquals("t_dsn_bal", BusinessDataServiceHelper.loadSingle("dsn_bal", "bal_balanceinfo").getString("tablename"));

        DynamicObject info = BusinessDataServiceHelper.loadSingle("dsn_bal", "bal_balanceinfo");
        info.set("custstatus", "1");
        try {
            assertTrue(run("disable", info));
            assertFalse(BalanceTB.getBalanceTB("dsn_bal").isEnable());
        } finally {
            info.set("custstatus", "0");
            assertTrue(run("enable", info));
        }
        assertTrue(BalanceTB.getBalanceTB("dsn_bal").isEnable());
    }

    @Test
    void rebuildTbMakesTheTemporarySnapshotTableAgain() {
        DB.execute(ROUTE, "DROP TABLE T_DSN_BAL_TP");
        assertTrue(run("rebuildtb", "dsn_bal"));
        assertTrue(DB.exitsTable(ROUTE, "T_DSN_BAL_TP"));
        for (String col : new String[] {"FREADTYPE", "FMOVETYPE", "FSYNC", "FCOVERFLAG", "FQTY_SP"}) {
            assertTrue(DB.existColumn(ROUTE, "T_DSN_BAL_TP", col), col);
        }
    }
}
