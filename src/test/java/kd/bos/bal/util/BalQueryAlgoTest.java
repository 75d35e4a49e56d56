/*
 * Checks how BalQuery merges balance rows with pending snapshot rows, and how PerBalQtyReduceFunc
 * folds period rows. Rows are inserted straight into the balance table and the temporary snapshot
 * table of the example models demo_inv_bal and demo_inv_perbal. Every inserted key starts with
 * "algo-", which lets cleanUp remove exactly these rows after all tests. Transaction ids come from
 * DB.genGlobalLongId, so each test's "tx" and "other" never clash with existing data. One test
 * builds its DataSet in memory and groups it by keycol without touching the database.
 */
package kd.bos.bal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.bal.business.core.EngineAlgoTest;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.host.Host;

/** Job 24: balance data merged with pending snapshot rows, and snapshot rows joined with balance columns. */
class BalQueryAlgoTest {

    @BeforeAll
    static void deploy() {
        Host.deploy(Paths.get("example/metadata"));
    }

    @AfterAll
    static void cleanUp() {
        // Both the balance table and the snapshot table of both models are cleared, but only of
        // rows whose key starts with "algo-".
        for (String bal : new String[]{"demo_inv_bal", "demo_inv_perbal"}) {
            BalanceTB tb = BalanceTB.getBalanceTB(bal);
            DB.execute(tb.getDbRoute(), "DELETE FROM " + tb.getTb() + " WHERE FKEYCOL LIKE 'algo-%'");
            DB.execute(tb.getDbRoute(), "DELETE FROM " + tb.getTmpSnapshotTb() + " WHERE FKEYCOL LIKE 'algo-%'");
        }
    }

    private static void insert(BalanceTB tb, String table, String cols, Object[]... rows) {
        // One mark more than the named columns leaves room for FID, so "FKEYCOL,FMATERIAL,FQTY"
        // gives four marks.
        String marks = String.join(",", Collections.nCopies(cols.split(",").length + 1, "?"));
        List<Object[]> params = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] param = new Object[row.length + 1];
            // Each row gets a fresh FID in front and its own values after it. A row must therefore
            // hold exactly one value per named column.
            param[0] = DB.genGlobalLongId();
            System.arraycopy(row, 0, param, 1, row.length);
            params.add(param);
        }
        // All rows go in one batch of the same statement.
        DB.executeBatch(tb.getDbRoute(), "INSERT INTO " + table + " (FID," + cols + ") VALUES (" + marks + ")", params);
    }

    private static BigDecimal dec(String v) {
        // A null text gives a null column, as the null balance of algo-r2 needs.
        return v == null ? null : new BigDecimal(v);
    }

    /** The rows as text, sorted, since the database gives them in no set order. */
    private static List<String> dump(DataSet data, String... fields) {
        List<String> out = EngineAlgoTest.dump(data, fields);
        Collections.sort(out);
        return out;
    }

    @Test
    void realBalancesTakeOnlyANegativeNetOfReadSnapshots() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_bal");
        long tx = DB.genGlobalLongId();
        long other = DB.genGlobalLongId();
        insert(tb, tb.getTb(), "FKEYCOL,FMATERIAL,FQTY",
                new Object[]{"algo-r1", "m1", dec("10")},
                new Object[]{"algo-r2", "m2", null},
                new Object[]{"algo-r3", "m3", dec("10")});
        // keys with a negative change in tx; rows not yet readable (freadtype 0) do not count
        insert(tb, tb.getTmpSnapshotTb(), "FKEYCOL,FUPDATETIME,FREADTYPE,FQTY_SP",
                new Object[]{"algo-r1", tx, "1", dec("-3")},
                new Object[]{"algo-r1", other, "1", dec("1")},
                new Object[]{"algo-r1", other, "0", dec("-5")},
                new Object[]{"algo-r2", tx, "1", dec("-2.5")},
                new Object[]{"algo-r3", tx, "1", dec("-1")},
                new Object[]{"algo-r3", other, "1", dec("4")},
                new Object[]{"algo-r4", tx, "1", dec("-1")});

        // Only the keys come from tx's negative rows. The net added to a key sums every readable
        // snapshot row of that key from any transaction, which is why r1 also takes other's +1.
        DataSet data = BalQuery.getBalData4NegativeCheck(tx, tb, "qty", "material");

        // r1: 10 - 3 + 1; r2: a null balance takes the net; r3: net +3 leaves 10; r4 has no balance row
        assertEquals(List.of("algo-r1 8 m1", "algo-r2 -2.5 m2", "algo-r3 10 m3"), dump(data, "keycol", "qty", "material"));
    }

    @Test
    void periodBalancesCarryPendingFlowsFromTheFirstChangedPeriod() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_perbal");
        long tx = DB.genGlobalLongId();
        long other = DB.genGlobalLongId();
        // The 202402 row is closed at 202403, and the 202403 row stays open through 999912.
        insert(tb, tb.getTb(), "FKEYCOL,FPERIOD,FENDPERIOD,FQTY,FQTY_IN,FQTY_OUT,FQTY_BAL",
                new Object[]{"algo-p1", 202402, 202403, dec("10"), dec("5"), dec("2"), dec("13")},
                new Object[]{"algo-p1", 202403, 999912, dec("13"), dec("1"), dec("0"), dec("14")});
        // tx changes period 202403 with an outflow of 3, while other holds an inflow of 4 in the
        // earlier period 202401.
        insert(tb, tb.getTmpSnapshotTb(), "FKEYCOL,FUPDATETIME,FREADTYPE,FPERIOD,FQTY_SP,FQTY_IN_SP,FQTY_OUT_SP",
                new Object[]{"algo-p1", tx, "1", 202403, dec("0"), dec("0"), dec("3")},
                new Object[]{"algo-p1", other, "1", 202401, dec("0"), dec("4"), dec("0")});

        // Only the 202403 row comes back: a period row before tx's first changed period is left
        // out of the result.
        DataSet data = BalQuery.getBalData4NegativeCheck(tx, tb, "qty");

        // from 202403 on (the change of tx): opening 13 plus the earlier flow of 4 gives 17,
        // outflow 3 added, closing 13 + 1 - 3 + 4 = 15
        assertEquals(List.of("algo-p1 202403 17 1 3 15"),
                dump(data, "keycol", "period", "qty", "qty_in", "qty_out", "qty_bal"));
    }

    @Test
    void periodBalanceRowAfterAFlowRowOfItsPeriodTakesTheFlow() {
        DataType d = DataType.BigDecimalType;
        // The flag column tells the reducer whether a row is a snapshot row (DATA_SP) or a balance
        // row (DATA_BAL).
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"keycol", "period", "qty", "qty_in", "qty_out", "qty_bal",
                PerBalQtyReduceFunc.DATA_TYPE_FLAG}, new DataType[]{DataType.StringType, DataType.IntegerType, d, d, d, d,
                DataType.IntegerType});
        // The snapshot row of period 202403 comes first, and the balance row of the same period
        // follows it.
        DataSet data = Algo.create("test").createDataSet(Arrays.asList(
                new Object[]{"k", 202403, dec("0"), dec("4"), dec("0"), null, PerBalQtyReduceFunc.DATA_SP},
                new Object[]{"k", 202403, dec("10"), dec("0"), dec("0"), null, PerBalQtyReduceFunc.DATA_BAL}), meta);

        // Grouping by keycol hands both rows to one reduce call, and the expected closing balance
        // is 10 + 4 = 14.
        data = data.groupBy(new String[]{"keycol"}).reduceGroup(new PerBalQtyReduceFunc(meta, List.of("qty"), "period", true));

        assertEquals(List.of("k 202403 14"), dump(data, "keycol", "period", "qty_bal"));
    }

    @Test
    void updatedInfoOfATransactionCarriesBalanceColumns() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_bal");
        long tx = DB.genGlobalLongId();
        // Only algo-u1 gets a balance row, so algo-u2 has no material or warehouse to join.
        insert(tb, tb.getTb(), "FKEYCOL,FMATERIAL,FWAREHOUSE", new Object[]{"algo-u1", "m1", "w1"});
        // The third row belongs to another transaction and must not appear in the result.
        insert(tb, tb.getTmpSnapshotTb(), "FKEYCOL,FUPDATETIME,FBILLID,FQTY_SP",
                new Object[]{"algo-u1", tx, 501L, dec("2")},
                new Object[]{"algo-u2", tx, 502L, dec("-1")},
                new Object[]{"algo-u1", DB.genGlobalLongId(), 503L, dec("9")});

        // The column is asked for as "Material" but is read back below as "material".
        DataSet data = BalQuery.getBalUpdatedInfo(tx, tb, List.of("qty"), Arrays.asList("Material", "warehouse", "keycol", "qty"));

        // algo-u2 has no balance row, so its balance columns come out null, while its snapshot row
        // still shows.
        assertEquals(List.of("501 algo-u1 2 m1 w1", "502 algo-u2 -1 null null"),
                dump(data, "billid", "keycol", "qty", "material", "warehouse"));
    }
}
