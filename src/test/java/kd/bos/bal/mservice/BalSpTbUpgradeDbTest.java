/*
 * Creates two tables on the dbt route with a two-column (FID, FKEYCOL) primary key, runs
 * BalSpTbUpgrade.upgradeTB on them, and checks the result on the TP table. The TP table must gain
 * four columns. Its key must now rest on FID alone, which shows when a second insert with the same
 * FID fails as a unique violation.
 */
package kd.bos.bal.mservice;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Job 17: the upgrade of an old temporary snapshot table adds its columns and keeps FID alone as its key. */
class BalSpTbUpgradeDbTest {

    private static final DBRoute ROUTE = DBRoute.of("dbt");

    @Test
    void upgradeTbAddsTheTpColumnsAndMakesFidTheKey() {
        // The %s slot gives each table its own constraint name, PK_DBT_UPG_SP and PK_DBT_UPG_TP.
        String cols = "(FID BIGINT NOT NULL, FKEYCOL VARCHAR(50) NOT NULL, FBILLID BIGINT, FENTRYID BIGINT,"
                + " FUPDATETIME BIGINT, FBILLNO VARCHAR(50), CONSTRAINT PK_DBT_UPG_%s PRIMARY KEY (FID, FKEYCOL))";
        DB.execute(ROUTE, "CREATE TABLE T_DBT_UPG_SP " + String.format(cols, "SP"));
        DB.execute(ROUTE, "CREATE TABLE T_DBT_UPG_TP " + String.format(cols, "TP"));
        // upgradeTB receives only the lower-case base name; the checks below look at the
        // upper-case _TP table built from it.
        new BalSpTbUpgrade().upgradeTB("dbt_upg", "t_dbt_upg", "dbt");
        for (String col : Arrays.asList("FREADTYPE", "FMOVETYPE", "FSYNC", "FCOVERFLAG")) {
            assertTrue(DB.existColumn(ROUTE, "T_DBT_UPG_TP", col), col);
        }
        // FID alone is the primary key now.
        String ins = "INSERT INTO T_DBT_UPG_TP (FID, FKEYCOL) VALUES (?, ?)";
        // Row (1, 'a') goes in first. Row (1, 'b') differs only in FKEYCOL, so the old two-column
        // key would let it in; it fails only when FID alone is the key.
        DB.executeBatch(ROUTE, ins, Collections.singletonList(new Object[] {1L, "a"}));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DB.executeBatch(ROUTE, ins, Collections.singletonList(new Object[] {1L, "b"})));
        assertTrue(BalLogUtil.isUniqueError(e));
    }
}
