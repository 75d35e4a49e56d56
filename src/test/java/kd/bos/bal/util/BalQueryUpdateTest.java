/*
 * Runs an upd_bill through the models upd_bal_a and upd_bal_b, both of which name Plugin as their
 * plugin. Plugin logs every callback per bill into the static map SEEN. In upd_bal_b's afterUpdate
 * it also stores the rows that the update args' queries return. The test compares those stored
 * rows with direct BalQuery calls made while upd_bal_b's notice is held, and then with the
 * balances after release. SEEN keys are the bill id plus a suffix, so different bills keep
 * separate records.
 */
package kd.bos.bal.util;

import static kd.bos.biz.balance.rule.UpdateTestData.count;
import static kd.bos.biz.balance.rule.UpdateTestData.dec;
import static kd.bos.biz.balance.rule.UpdateTestData.run;
import static kd.bos.biz.balance.rule.UpdateTestData.unique;
import static kd.bos.biz.balance.rule.UpdateTestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.rule.UpdateTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Job 24: the plugin of the test models upd_bal_a (A) and upd_bal_b (B) is called around their
 * update, hands in MasterIdTrans, and reads the update through BalQuery.
 */
public class BalQueryUpdateTest {
    /**
     * This order matches the value arrays passed in updBill and in the test.
     */
    private static final String[] FIELDS = {"matid", "mattype", "warehouse", "qty"};

    /** The test models' plugin: records its calls per bill and what the queries show it. */
    public static class Plugin implements IBalanceUpdatePlugin {
        /** A bill whose update upd_bal_b refuses. */
        public static volatile Object failBill;
        /**
         * Keys are the bill id followed by ".calls", ".updated", ".negative" or ".info". The
         * values are lists of text.
         */
        static final Map<String, Object> SEEN = new ConcurrentHashMap<>();

        @Override
        public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
            // The transform is added for each rule. The test then finds two entries, each with its
            // own upd_material but sharing one masterid, summed on a single balance row keyed by
            // that master id.
            transformCollector.add(new MasterIdTrans(new String[] {"mattype"}, new String[] {"matid"},
                Collections.singleton("upd_material")));
        }

        private static Object call(BalanceUpdateArgs args, String name) {
            // Takes the first bill id of the context and logs "balanceNo.callbackName" under it in
            // a synchronized list. With several bills in one update, every call would be logged
            // under the first one.
            Object bill = args.getCtx().getBillIds().iterator().next();
            ((List<String>) SEEN.computeIfAbsent(bill + ".calls", k -> Collections.synchronizedList(new ArrayList<>())))
                .add(args.getRule().getBalanceNo() + "." + name);
            return bill;
        }

        @Override
        public void beforeUpdate(BalanceUpdateArgs args) {
            call(args, "beforeUpdate");
        }

        @Override
        public void beforeRollback(BalanceUpdateArgs args) {
            call(args, "beforeRollback");
        }

        @Override
        public void beforeJoinUpdate(BalanceUpdateArgs args) {
            call(args, "beforeJoinUpdate");
        }

        @Override
        public void afterUpdate(BalanceUpdateArgs args) {
            Object bill = call(args, "afterUpdate");
            // Only upd_bal_b goes on to throw or query; upd_bal_a's calls are just logged.
            if (!"upd_bal_b".equals(args.getRule().getBalanceNo())) {
                return;
            }
            // Throwing here makes upd_bal_b's update fail for that bill. While failBill is null,
            // equals is false and nothing is thrown.
            if (bill.equals(failBill)) {
                throw new KDBizException("plugin refused");
            }
            // The test finds ".info" after the audit and ".updated" and ".negative" after the
            // unaudit. So this flag is false for the audit here and true for the unaudit.
            if (args.isGeneratedDecreaseQty()) {
                SEEN.put(bill + ".updated", rows(args.getUpdatedBalData("fkeycol,fqty"), "fqty"));
                SEEN.put(bill + ".negative", rows(args.getBalData4NegativeCheck("keycol", "qty"), "qty"));
            } else {
                SEEN.put(bill + ".info", rows(args.getBalUpdatedDataWithBalCol(List.of("qty"), List.of("matid")),
                    "matid", "qty"));
            }
        }
    }

    @BeforeAll
    static void deploy() {
        UpdateTestData.deploy();
    }

    /** A saved upd_bill of one entry on the warehouse named like the bill. */
    public static Object updBill(String billNo, long matId, String matType, int qty) {
        // The bill number is also used as the entry's warehouse.
        return UpdateTestData.saveBill("upd_bill", billNo, FIELDS, new Object[] {matId, matType, billNo, dec(qty)});
    }

    /**
     * Saves a new upd_material under the given master id and returns the new material's own id,
     * not the master id.
     */
    private static long material(long masterId) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("upd_material");
        long id = DB.genGlobalLongId();
        material.set("id", id);
        material.set("masterid", masterId);
        SaveServiceHelper.save(new DynamicObject[] {material});
        return id;
    }

    /** The rows' values of the columns joined by "=", sorted. */
    static List<String> rows(DataSet data, String... cols) {
        List<String> rows = new ArrayList<>();
        // The try block closes the DataSet once it has been read, so the caller must not use it
        // again.
        try (DataSet all = data) {
            for (Row row : all) {
                List<String> values = new ArrayList<>();
                for (String col : cols) {
                    Object value = row.get(col);
                    // Decimals are stripped of trailing zeros and printed plainly, so 5.00 gives
                    // "5" and 50.00 gives "50" rather than "5E+1".
                    values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                        : String.valueOf(value));
                }
                rows.add(String.join("=", values));
            }
        }
        // Sorting makes the result independent of the order the query returns rows in.
        Collections.sort(rows);
        return rows;
    }

    @Test
    void pluginIsCalledAroundTheUpdateAndTheQueriesSeeThePendingQuantities() {
        String warehouse = unique("Q");
        long master = DB.genGlobalLongId();
        // The two entries carry different material ids that share one master.
        Object bill = UpdateTestData.saveBill("upd_bill", warehouse, FIELDS,
            new Object[] {material(master), "upd_material", warehouse, dec(2)},
            new Object[] {material(master), "upd_material", warehouse, dec(3)});
        // The bill updates both models, so two rules are cached for it.
        assertEquals(2, UpdateRuleCache.getUpdateRuleByBill("upd_bill").size());
        BalanceTB tb = BalanceTB.getBalanceTB("upd_bal_b");
        assertEquals(List.of(Plugin.class.getName()), tb.getPlugins());

        run("audit", "upd_bill", bill);
        // MasterIdTrans put both entries on their master material
        String bal = "SELECT FQTY FROM t_upd_bal_b WHERE FWAREHOUSE = ? AND FMATID = ?";
        assertEquals(dec(5), value(bal, warehouse, master));
        assertEquals(dec(5), value(bal.replace("bal_b", "bal_a"), warehouse, master));
        // One row in upd_bal_a for the warehouse shows the two entries were merged.
        assertEquals(1, count("SELECT FID FROM t_upd_bal_a WHERE FWAREHOUSE = ?", warehouse));
        List<String> entries = List.of(master + "=2", master + "=3");
        // The audit's recorded info still lists each entry separately, with its master id and its
        // own quantity.
        assertEquals(entries, Plugin.SEEN.get(bill + ".info"));
        List<Object> ids = List.of(bill);
        // Both serial-number and reserve queries on upd_bal_a give the same per-entry rows.
        assertEquals(entries, rows(BalQuery.getBalUpdatedInfo4SerialNo("upd_bal_a", "upd_bill", ids, List.of("qty", "matid")),
            "matid", "qty"));
        assertEquals(entries, rows(BalQuery.getBalUpdatedInfo4ReserveTrans("upd_bal_a", "upd_bill", ids, List.of("matid")),
            "matid", "qty"));

        // With the notice held, upd_bal_b's unaudit stays pending inside the block, and its stored
        // balance remains 5.
        UpdateTestData.withNotifyHeld("upd_bal_b", true, () -> {
            run("unaudit", "upd_bill", bill);
            // the balance of 5 less the pending 5 of the unaudit
            List<String> zero = List.of("0");
            assertEquals(zero, Plugin.SEEN.get(bill + ".updated"));
            assertEquals(zero, Plugin.SEEN.get(bill + ".negative"));
            assertEquals(dec(5), value(bal, warehouse, master));
            QFilter fs = new QFilter("warehouse", "=", warehouse);
            assertEquals(zero, rows(BalQuery.getBalData4NegativeCheck("upd_bal_b", fs, "qty"), "qty"));
            // The pending transaction is identified by the FUPDATETIME of the bill's row in the
            // _tp table.
            long tx = (Long) value("SELECT FUPDATETIME FROM t_upd_bal_b_tp WHERE FBILLID = ?", bill);
            assertEquals(zero, rows(BalQuery.getBalData4NegativeCheck(tx, tb, "keycol", "qty"), "qty"));
            assertEquals(zero, rows(BalQuery.getBalData4NegativeCheck(tx, tb, Set.of(tx), "keycol", "qty"), "qty"));
            // The unaudit's pending changes are the negatives of the two entries.
            assertEquals(List.of(master + "=-2", master + "=-3"),
                rows(BalQuery.getBalUpdatedInfo(tx, tb, List.of("qty"), List.of("matid")), "matid", "qty"));
            assertFalse(BalQuery.isUpdateComplete(tb, DBRoute.of("sys"), 0));
            assertTrue(BalQuery.isUpdateComplete(tb, DBRoute.of("sys"), 9));
        });
        // Once the notice is released after the block, the pending unaudit reaches upd_bal_b and
        // its balance becomes zero.
        assertEquals(BigDecimal.ZERO, value(bal, warehouse, master));
        // upd_bal_a deletes taken-back snapshots (snapshot policy B)
        assertEquals(0, count("SELECT FID FROM t_upd_bal_a_sp WHERE FBILLID = ?", bill));
        // Per model, the audit calls beforeUpdate and the unaudit calls beforeRollback. Each is
        // followed by beforeJoinUpdate and afterUpdate, and upd_bal_a runs before upd_bal_b both
        // times.
        assertEquals(List.of("upd_bal_a.beforeUpdate", "upd_bal_a.beforeJoinUpdate", "upd_bal_a.afterUpdate",
            "upd_bal_b.beforeUpdate", "upd_bal_b.beforeJoinUpdate", "upd_bal_b.afterUpdate",
            "upd_bal_a.beforeRollback", "upd_bal_a.beforeJoinUpdate", "upd_bal_a.afterUpdate",
            "upd_bal_b.beforeRollback", "upd_bal_b.beforeJoinUpdate", "upd_bal_b.afterUpdate"), Plugin.SEEN.get(bill + ".calls"));
    }
}
