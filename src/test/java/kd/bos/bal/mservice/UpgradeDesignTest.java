/*
 * Starts a host, deploys the example metadata and a design folder, then checks what the upgrade
 * services do when the design folder is deployed a second time. Before that second deploy, the
 * test breaks the dsn_bal tables by dropping one table and two columns. It also seeds legacy
 * state: a shared T_BAL_BIZ_TXS table with one transaction, a T_BAL_UPDATING row that names only a
 * rule, a sparse sequence with an upper-case column, and a sys occurred-database row when none
 * exists. After the redeploy it asserts that the tables are mended and the legacy rows moved. The
 * finally block removes what the test seeded, so a rerun starts from the same state.
 */
package kd.bos.bal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 17: what the upgrade services leave when the host runs them at deploy. */
class UpgradeDesignTest {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    @BeforeAll
    static void deploy() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
        Host.deploy(Paths.get("src/test/resources/design"));
    }

    /**
     * Reads the first column of the first row of a COUNT query on the sys route; the
     * try-with-resources closes the DataSet even if the read throws.
     */
    private static long count(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("count", ROUTE, sql, params)) {
            return ds.next().getLong(0);
        }
    }

    @Test
    void redeployMendsOldTablesAndMovesLegacyRows() {
        // Both tables come from the first deploy of example/metadata, so these columns must exist
        // before any breaking step.
        for (String tb : new String[] {"T_DEMO_INV_BAL_TP", "T_DEMO_INV_PERBAL_TP"}) {
            assertTrue(DB.existColumn(ROUTE, tb, "FREADTYPE") && DB.existColumn(ROUTE, tb, "FMOVETIME"), tb);
        }
        // no async work of earlier updates may take the legacy transaction meanwhile
        assertTrue(Host.awaitIdle(60_000));
        // Each statement removes one thing the redeploy must put back: the whole TP table,
        // FMOVETIME on SP, and FMODIFYTIME on the main table. The loop after the redeploy checks
        // all three.
        DB.execute(ROUTE, "DROP TABLE T_DSN_BAL_TP");
        DB.execute(ROUTE, "ALTER TABLE T_DSN_BAL_SP DROP COLUMN FMOVETIME");
        DB.execute(ROUTE, "ALTER TABLE T_DSN_BAL DROP COLUMN FMODIFYTIME");

        // Fresh global ids keep the seeded transaction and updating row apart from other data, and
        // let the finally block delete exactly these rows.
        long txId = DB.genGlobalLongId();
        long billId = DB.genGlobalLongId();
        // Same columns as the shared legacy transaction table; FPUBLISHTIME defaults to NOW(), so
        // the insert below can leave it out.
        DB.execute(ROUTE, "CREATE TABLE T_BAL_BIZ_TXS (FTXID BIGINT NOT NULL, FBAL VARCHAR(36), FDB VARCHAR(20),"
                + " FCREATERID BIGINT, FCREATETIME TIMESTAMP, FPUBLISHTIME TIMESTAMP NOT NULL DEFAULT NOW())");
        DB.update(ROUTE, new SqlBuilder().append("INSERT INTO T_BAL_BIZ_TXS (FTXID, FBAL, FDB, FCREATERID)"
                + " VALUES (?, 'dsn_bal', 'sys', 1)", txId));
        // The row names only the rule demo_inv_bal_audit. After the redeploy, the test expects
        // FBAL, FAPP and FDB to read demo_inv_bal, demo and sys.
        DB.update(ROUTE, new SqlBuilder().append("INSERT INTO T_BAL_UPDATING (FID, FBILLID, FRULEID)"
                + " VALUES (?, ?, 'demo_inv_bal_audit')", billId, billId));
        // Saved with the upper-case FQTY_IN; after the redeploy it must read back as fqty_in.
        DynamicObject seq = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");
        seq.set("sparsecol", "FQTY_IN");
        SaveServiceHelper.save(new DynamicObject[] {seq});
        DynamicObject occ = null;
        // A sys row is created only when none exists. Otherwise occ stays null, so cleanup never
        // deletes a row this test did not make.
        if (!QueryServiceHelper.exists("bal_occurred_dbs", new QFilter[] {new QFilter("db", "=", "sys")})) {
            occ = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
            occ.set("db", "sys");
            occ.set("bal", "dsn_bal");
            occ.set("app", "dsn");
            occ.set("type", "1");
            SaveServiceHelper.save(new DynamicObject[] {occ});
        }
        try {
            Host.deploy(Paths.get("src/test/resources/design"));

            // Each entry is a table suffix and a column joined by a dot. Prefixing T_DSN_BAL and
            // splitting on the dot gives T_DSN_BAL_TP and FREADTYPE, or T_DSN_BAL and FMODIFYTIME
            // for the entry that starts with a dot.
            for (String col : new String[] {"_TP.FREADTYPE", "_TP.FMOVETIME", "_SP.FMOVETIME", ".FMODIFYTIME"}) {
                String[] tc = ("T_DSN_BAL" + col).split("\\.");
                assertTrue(DB.existColumn(ROUTE, tc[0], tc[1]), col);
            }
            // The shared table is empty, and its one transaction now sits in the balance's own
            // T_DSN_BAL_TX table.
            assertEquals(0, count("SELECT COUNT(1) FROM T_BAL_BIZ_TXS"));
            assertEquals(1, count("SELECT COUNT(1) FROM T_DSN_BAL_TX WHERE FTXID = ?", txId));
            assertEquals(1, count("SELECT COUNT(1) FROM T_BAL_UPDATING WHERE FID = ? AND FBAL = 'demo_inv_bal'"
                    + " AND FAPP = 'demo' AND FDB = 'sys'", billId));
            assertEquals("fqty_in", BusinessDataServiceHelper.loadSingle(seq.getPkValue(), "bal_sparse_seq")
                    .getString("sparsecol"));
        } finally {
            // Runs even when an assertion fails. IF EXISTS lets the drop pass whether or not the
            // upgrade already removed the legacy table.
            DB.execute(ROUTE, "DROP TABLE IF EXISTS T_BAL_BIZ_TXS");
            DB.update(ROUTE, new SqlBuilder().append("DELETE FROM T_DSN_BAL_TX WHERE FTXID = ?", txId));
            DB.update(ROUTE, new SqlBuilder().append("DELETE FROM T_BAL_UPDATING WHERE FID = ?", billId));
            DeleteServiceHelper.delete("bal_sparse_seq", new QFilter[] {new QFilter("id", "=", seq.getPkValue())});
            if (occ != null) {
                DeleteServiceHelper.delete("bal_occurred_dbs", new QFilter[] {new QFilter("id", "=", occ.getPkValue())});
            }
        }
        // Checked after the finally block, so it confirms only the cleanup drop.
        assertFalse(DB.exitsTable(ROUTE, "T_BAL_BIZ_TXS"));
    }
}
