package kd.bos.biz.balance.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** The balance model's side tables (_kc, _kl, _kb, _tx, _aq, _as): their KSQL DDL runs again without error. */
class BalTbUtilDbTest {

    private static final DBRoute DB_ROUTE = IBalance.BAL_DB;

    @Test
    void everyCreateSqlMakesItsTableAndRunsTwice() {
        String tb = "t_dbt_bal";
        for (int run = 0; run < 2; run++) {
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateKeycolTbSQL(tb + "_kc"));
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateUpdateLockTbSQL(tb + "_kl"));
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateColBackSQL(tb + "_kb"));
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateTxTbSQL(tb + "_tx"));
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateTempAsyncInfoTbSQL(tb + "_aq"));
            BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateAsyncInfoTbSQL(tb + "_as"));
        }
        for (String suffix : new String[] {"_kc", "_kl", "_kb", "_tx", "_aq", "_as"}) {
            assertTrue(DB.exitsTable(DB_ROUTE, tb + suffix), suffix);
        }
        assertTrue(DB.existColumn(DB_ROUTE, tb + "_kb", "fcolback"));
        try (DataSet idx = DB.queryDataSet("idx", DB_ROUTE,
                "SELECT KSQL_INDNAME FROM KSQL_INDEXES WHERE KSQL_INDNAME LIKE ?", "IDX_T_DBT_BAL_%")) {
            int n = 0;
            for (; idx.hasNext(); idx.next()) {
                n++;
            }
            assertEquals(7, n);
        }

        // The lock table's primary key holds one row per key; the async table one row per bill and rule.
        DB.execute(DB_ROUTE, "INSERT INTO T_DBT_BAL_KL (FKEYCOL) VALUES ('k1')");
        Throwable dup = assertThrows(RuntimeException.class,
                () -> DB.execute(DB_ROUTE, "INSERT INTO T_DBT_BAL_KL (FKEYCOL) VALUES ('k1')"));
        assertTrue(BalLogUtil.isUniqueError(dup));
        String ins = "INSERT INTO T_DBT_BAL_AS (FID, FBILLID, FRULEID) VALUES (?, 7, 'r1')";
        DB.executeBatch(DB_ROUTE, ins, Collections.singletonList(new Object[] {DB.genGlobalLongId()}));
        dup = assertThrows(RuntimeException.class, () -> DB.executeBatch(DB_ROUTE, ins,
                Collections.singletonList(new Object[] {DB.genGlobalLongId()})));
        assertTrue(BalLogUtil.isUniqueError(dup));
    }

    @Test
    void executeDdlCommitsOnItsOwnWhenTheCallerRollsBack() {
        String tb = "t_dbt_own_tx";
        BalTbUtil.executeDDL(DB_ROUTE, BalTbUtil.getCreateTxTbSQL(tb));
        try (TXHandle outer = TX.required()) {
            DB.execute(DB_ROUTE, "INSERT INTO T_DBT_OWN_TX (FTXID) VALUES (1)");
            BalTbUtil.executeDDL(DB_ROUTE, "INSERT INTO T_DBT_OWN_TX (FTXID) VALUES (2)");
            outer.markRollback();
        }
        try (DataSet rows = DB.queryDataSet("own", DB_ROUTE, "SELECT FTXID FROM T_DBT_OWN_TX")) {
            assertEquals(2L, rows.next().getLong("ftxid"));
            assertTrue(!rows.hasNext());
        }
    }
}
