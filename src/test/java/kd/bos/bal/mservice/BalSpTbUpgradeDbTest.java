package kd.bos.bal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** The upgrade services' KSQL runs on the stand-in's database, twice, outside the caller's transaction. */
class BalSpTbUpgradeDbTest {

    private static final DBRoute ROUTE = DBRoute.of("dbt");

    @Test
    void upgradeTbAltersTheTpTableOnceAndKeepsItsWork() {
        String cols = "(FID BIGINT NOT NULL, FKEYCOL VARCHAR(50) NOT NULL, FBILLID BIGINT, FENTRYID BIGINT,"
                + " FUPDATETIME BIGINT, FBILLNO VARCHAR(50), CONSTRAINT PK_DBT_UPG_%s PRIMARY KEY (FID, FKEYCOL))";
        DB.execute(ROUTE, "CREATE TABLE T_DBT_UPG_SP " + String.format(cols, "SP"));
        DB.execute(ROUTE, "CREATE TABLE T_DBT_UPG_TP " + String.format(cols, "TP"));
        try (TXHandle outer = TX.requiresNew("caller")) {
            for (int run = 0; run < 2; run++) {
                new BalSpTbUpgrade().upgradeTB("dbt_upg", "t_dbt_upg", "dbt");
            }
            outer.markRollback();
        }
        for (String col : Arrays.asList("FREADTYPE", "FMOVETYPE", "FSYNC", "FCOVERFLAG")) {
            assertTrue(DB.existColumn(ROUTE, "T_DBT_UPG_TP", col), col);
        }
        try (DataSet idx = DB.queryDataSet("idx", ROUTE, "SELECT KSQL_INDNAME FROM KSQL_INDEXES"
                + " WHERE KSQL_TABNAME = 'T_DBT_UPG_TP' AND KSQL_INDNAME LIKE 'IDX_DBT_UPG_TP%'")) {
            int n = 0;
            for (; idx.hasNext(); idx.next()) {
                n++;
            }
            assertEquals(5, n);
        }
        // FID alone is the primary key now.
        String ins = "INSERT INTO T_DBT_UPG_TP (FID, FKEYCOL) VALUES (?, ?)";
        DB.executeBatch(ROUTE, ins, Collections.singletonList(new Object[] {1L, "a"}));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DB.executeBatch(ROUTE, ins, Collections.singletonList(new Object[] {1L, "b"})));
        assertTrue(BalLogUtil.isUniqueError(e));
    }

    @Test
    void txTbUpgradeMakesTheLegacyPublishTimeNullable() {
        DB.execute(ROUTE, "CREATE TABLE T_BAL_BIZ_TXS (FTXID BIGINT NOT NULL, FBAL VARCHAR(36),"
                + " FPUBLISHTIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        try {
            for (int run = 0; run < 2; run++) {
                new BalTxTbUpgrade().reUpdate(Collections.singleton("dbt"));
            }
            DB.execute(ROUTE, "INSERT INTO T_BAL_BIZ_TXS (FTXID, FPUBLISHTIME) VALUES (1, NULL)");
        } finally {
            DB.execute(ROUTE, "DROP TABLE T_BAL_BIZ_TXS");
        }
    }
}
