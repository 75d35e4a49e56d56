/*
 * Checks the balance engine's data set steps on small rows built in memory by data() and on
 * temporary snapshot rows inserted into the real tables. Each test builds its input and runs one
 * step: period grouping, a full join with distinct entry ids, the map function of an update rule,
 * or the temporary snapshot query and its negation. It then compares the result, flattened by
 * dump() into space-joined strings. Inserted snapshot rows get keys starting with algo-, so the
 * after-all hook can delete them. deploy() must run first so the example models and rules are
 * loaded.
 */
package kd.bos.bal.business.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;

/** The engine's data set functions over the rows it reads: bill rows, old and temporary snapshots. */
public class EngineAlgoTest {

    /**
     * Short aliases keep the type arrays on one line; each array must match its comma-separated
     * field list position by position.
     */
    private static final DataType S = DataType.StringType;
    private static final DataType L = DataType.LongType;
    private static final DataType D = DataType.BigDecimalType;
    private static final DataType I = DataType.IntegerType;

    @BeforeAll
    static void deploy() {
        Host.deploy(Paths.get("example/metadata"));
    }

    @AfterAll
    static void cleanUp() {
        // Only rows whose key starts with algo- are deleted, which are the ones handle() inserted;
        // other rows in both models' temporary snapshot tables are left as they are.
        for (String bal : new String[]{"demo_inv_bal", "demo_inv_perbal"}) {
            BalanceTB tb = BalanceTB.getBalanceTB(bal);
            DB.execute(tb.getDbRoute(), "DELETE FROM " + tb.getTmpSnapshotTb() + " WHERE FKEYCOL LIKE 'algo-%'");
        }
    }

    /**
     * The field text is split on commas and paired by position with the types, so every row array
     * must have the same length and order as the field list.
     */
    static DataSet data(String fields, DataType[] types, Object[]... rows) {
        return Algo.create("test").createDataSet(Arrays.asList(rows),
                RowMetaFactory.createRowMeta(fields.split(","), types));
    }

    /**
     * Joins the named fields of every row with single spaces; BigDecimal values lose trailing
     * zeros and print without exponent (5.00 becomes 5), and null prints as null. The data set is
     * closed at the end, so a caller that needs the rows twice must copy it first.
     */
    public static List<String> dump(DataSet data, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row row : data) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                Object v = row.get(f);
                // No separator is added while the builder is still empty, so an empty first value
                // also swallows the space before the second one.
                sb.append(sb.length() == 0 ? "" : " ")
                        .append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            out.add(sb.toString());
        }
        data.close();
        return out;
    }

    @Test
    void periodReduceGroupKeepsEarliestPeriodOfEachKey() {
        DataSet datas = data("id,keycol,fperiod,endperiod", new DataType[]{L, S, I, I},
                new Object[]{1L, "A", 202403, 202405},
                new Object[]{2L, "B", 202402, 999999},
                new Object[]{3L, "A", 202401, 202403},
                new Object[]{4L, "B", 202402, 202403});

        // The grouping key is keycol and the reduce compares FPERIOD. Key A has periods 202403 (id
        // 1) and 202401 (id 3), so id 3 stays. Key B has two rows at 202402, and id 4, the later
        // row, stays.
        datas = datas.groupBy(new String[]{"keycol"}).reduceGroup(new PeriodReduceGroup(datas.getRowMeta(), "FPERIOD"));

        // keys in the order they first appear; on equal periods the later row wins
        assertEquals(List.of("3 A 202401 202403", "4 B 202402 202403"),
                dump(datas, "id", "keycol", "fperiod", "endperiod"));
    }

    @Test
    void fullJoinWithOldSnapshotCountsEachEntryOnce() {
        DataSet data = data("billid,entryid,qty", new DataType[]{L, L, D},
                new Object[]{1L, 11L, new BigDecimal("5")},
                new Object[]{1L, 12L, new BigDecimal("6")});
        // entry 11 has two old snapshot rows, entry 13 left the bill
        DataSet old = data("old_billid,old_entryid,old_qty", new DataType[]{L, L, D},
                new Object[]{1L, 11L, new BigDecimal("-4")},
                new Object[]{1L, 13L, new BigDecimal("-7")},
                new Object[]{1L, 11L, new BigDecimal("-1")});

        // Joining on both bill id and entry id makes entry 11 match both of its old rows, entry 12
        // find no old row and old entry 13 find no new row.
        JoinDataSet join = data.fullJoin(old).on("billid", "old_billid").on("entryid", "old_entryid");
        DataSet joined = join.select(data.getRowMeta().getFieldNames(), old.getRowMeta().getFieldNames()).finish();
        // On the second joined row of entry 11 the new entry id becomes null while qty keeps 5, as
        // the expected list shows; rows with no new side keep nulls.
        joined = BalEngineUtil.distinctEntryId(joined, "entryid", "old_entryid");

        assertEquals(List.of("11 5 11 -4", "null 5 11 -1", "12 6 null null", "null null 13 -7"),
                dump(joined, "entryid", "qty", "old_entryid", "old_qty"));
    }

    @Test
    void spDataMapFuncNegatesTakeBackRulesAndComputesPeriods() {
        BalanceUpdateRuleElement element = BalanceUpdateRuleReader.loadRules("demo_inv_bal_audit");
        // The audit rule, with update type set to 1, is the take-back case here: a quantity of 5
        // maps to -5 and a null quantity to 0.
        element.setUpdateType("1");
        UpdateRule takeBack = UpdateRule.getUpdateRule(element);
        DataSet src = data("billid,qty", new DataType[]{L, D},
                new Object[]{1L, new BigDecimal("5")},
                new Object[]{2L, null});
        assertEquals(List.of("1 -5", "2 0"), dump(src.map(new SpDataMapFunc(src.getRowMeta(), takeBack)), "billid", "qty"));

        // The first rule of the period model fills period from per_date: 2024-03-15 gives 202403
        // (year times 100 plus month), a null date gives 0, and a null qty_in becomes 0.
        UpdateRule per = UpdateRuleCache.getUpdateRuleByBal("demo_inv_perbal").get(0);
        src = data("billid,per_date,qty_in,period", new DataType[]{L, DataType.TimestampType, D, I},
                new Object[]{1L, Timestamp.valueOf("2024-03-15 10:00:00"), new BigDecimal("4"), 0},
                new Object[]{2L, null, null, 0});
        assertEquals(List.of("1 202403 4", "2 0 0"),
                dump(src.map(new SpDataMapFunc(src.getRowMeta(), per)), "billid", "period", "qty_in"));
    }

    /**
     * Builds one ? per listed column, so each row array must give its values in cols order. It
     * inserts all rows in one batch into the model's temporary snapshot table, then returns a
     * handle over a sorted copy of the transaction ids.
     */
    private static SpDataHandle4Sync handle(BalanceTB tb, Set<Long> txs, String cols, Object[]... rows) {
        String marks = String.join(",", Collections.nCopies(cols.split(",").length, "?"));
        DB.executeBatch(tb.getDbRoute(), "INSERT INTO " + tb.getTmpSnapshotTb() + " (" + cols + ") VALUES (" + marks + ")",
                Arrays.asList(rows));
        return new SpDataHandle4Sync(tb, new TreeSet<>(txs), false);
    }

    private static DataSet tempSpData(SpDataHandle4Sync handle) {
        // The field text passed to the query starts with fupdatetime followed by the handle's
        // getTxFs().
        return handle.queryTempSpData(new StringBuilder("fupdatetime").append(handle.getTxFs()), -1);
    }

    @Test
    void tempSnapshotsSumPerKeyAndTakeNewestCoverValue() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_bal");
        long[] id = DB.genGlobalLongIds(8);
        long tx = DB.genGlobalLongId();
        long tx2 = DB.genGlobalLongId();
        String rule = "demo_inv_bal_audit";
        // For algo-k1 the quantities 5, -2, 4 and 1 and the null add up to 8. tx2 is the newer
        // transaction, and of its rows only B3 belongs to rule demo_inv_bal_audit (B4 is rule
        // other), so lastbill is B3. Rows with move type 1 go to ids_move and rows with move type
        // 0 go to ids_del.
        DataSet sp = tempSpData(handle(tb, Set.of(tx, tx2), "FID,FKEYCOL,FUPDATETIME,FUPDATERULEID,FMOVETYPE,FCOVERFLAG,FQTY_SP,FLASTBILL",
                new Object[]{id[0], "algo-k2", tx, rule, "0", "0", new BigDecimal("7"), "X"},
                new Object[]{id[1], "algo-k1", tx, rule, "1", "1", new BigDecimal("5"), "B1"},
                new Object[]{id[2], "algo-k1", tx2, rule, "1", "1", new BigDecimal("-2"), "B3"},
                new Object[]{id[3], "algo-k1", tx, rule, "1", "1", new BigDecimal("4"), "B2"},
                new Object[]{id[4], "algo-k1", tx2, "other", "1", "1", new BigDecimal("1"), "B4"},
                new Object[]{id[5], "algo-k1", tx, rule, "0", "1", null, "B5"},
                new Object[]{id[6], "algo-k3", tx, rule, "0", "0", new BigDecimal("1"), "N1"},
                new Object[]{id[7], "algo-k3", tx, rule, "1", "1", new BigDecimal("2"), "C1"}));
        // quantities add up; the cover value comes from the newest transaction of a rule that updates it,
        // also when a row of that transaction that covers nothing comes first; ids of moved rows and of the
        // others are listed apart
        List<String> rows = new ArrayList<>();
        for (Row row : sp) {
            // The moved ids are sorted so the check doesn't depend on the order the query lists
            // them in. An empty ids_move splits into one empty string, which joins back to empty
            // text, hence the double space in the algo-k2 line.
            String[] moved = row.getString("ids_move").split(",");
            Arrays.sort(moved);
            rows.add(row.getString("keycol") + " " + row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " "
                    + row.getString("lastbill") + " " + row.getString("lastbill_flag") + " " + String.join(",", moved)
                    + " " + row.getString("ids_del"));
        }
        assertEquals(List.of("algo-k1 8 B3 1 " + id[1] + "," + id[2] + "," + id[3] + "," + id[4] + " " + id[5],
                "algo-k2 7 X 0  " + id[0], "algo-k3 3 C1 1 " + id[7] + " " + id[6]), rows);
    }

    @Test
    void periodTempSnapshotsGetTheirClosingQuantity() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_perbal");
        long[] id = DB.genGlobalLongIds(3);
        long tx = DB.genGlobalLongId();
        // One key and one transaction: two rows in 202403 (in 4, out 1) and one in 202402
        // (quantity 2).
        SpDataHandle4Sync handle = handle(tb, Set.of(tx), "FID,FKEYCOL,FUPDATETIME,FMOVETYPE,FPERIOD,FQTY_SP,FQTY_IN_SP,FQTY_OUT_SP",
                new Object[]{id[0], "algo-s1", tx, "1", 202403, BigDecimal.ZERO, new BigDecimal("4"), BigDecimal.ZERO},
                new Object[]{id[1], "algo-s1", tx, "1", 202403, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("1")},
                new Object[]{id[2], "algo-s1", tx, "1", 202402, new BigDecimal("2"), BigDecimal.ZERO, BigDecimal.ZERO});
        // The expected closing values trace as 2 + 0 - 0 = 2 for 202402 and 0 + 4 - 1 = 3 for
        // 202403.
        DataSet sp = tempSpData(handle);
        // a rollback applies the same rows negated
        DataSet back = handle.negateQty(sp.copy(), Set.of("qty", "qty_in", "qty_out", "qty_bal"));

        // one row per key and period, in period order, closing = opening + in - out
        assertEquals(List.of("202402 2 0 0 2", "202403 0 4 1 3"),
                dump(sp, "period", "qty", "qty_in", "qty_out", "qty_bal"));
        // Every listed field flips sign, qty_bal included, so 3 becomes -3 and 4 becomes -4.
        assertEquals(List.of("202402 -2 0 0 -2", "202403 0 -4 -1 -3"),
                dump(back, "period", "qty", "qty_in", "qty_out", "qty_bal"));
    }
}
