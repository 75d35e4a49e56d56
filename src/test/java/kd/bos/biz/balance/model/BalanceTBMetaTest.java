/*
 * Checks the UPDATE statements and parameter name lists that BalanceTB builds for the real-time
 * model demo_inv_bal and the period model demo_inv_perbal. Each statement is then run once on the
 * deployed table with keycol "none". A statement that does not fit the table fails the test, while
 * no existing row is changed.
 */
package kd.bos.biz.balance.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.host.Host;

/** Job 24: BalanceTB's update SQL of the example's deployed balance models, run on their tables. */
class BalanceTBMetaTest {

    @BeforeAll
    static void deploy() {
        Host.deploy(Paths.get("example/metadata"));
    }

    /** Runs each statement once with a value per parameter name: it must fit the deployed table. */
    private static void run(BalanceTB tb, Map<String, List<String>> sqls, Map<String, Object> values) {
        // Each key is a statement, and its value lists the parameter names in placeholder order.
        for (Map.Entry<String, List<String>> sql : sqls.entrySet()) {
            List<Object> params = new ArrayList<>();
            for (String name : sql.getValue()) {
                // A name missing from the values map gives a null parameter.
                params.add(values.get(name));
            }
            // Each statement runs as a batch of one row.
            DB.executeBatch(tb.getDbRoute(), sql.getKey(), Collections.singletonList(params.toArray()));
        }
    }

    @Test
    void realtimeModelAddsQuantitiesAndCoversByFlag() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_bal");
        Map<String, List<String>> sqls = tb.getUpdateSql(false);
        assertEquals(1, sqls.size());
        String sql = sqls.keySet().iterator().next();
        // lastbill is overwritten only when its flag is '1'; otherwise it keeps its old value,
        // while qty is always added to.
        assertEquals(" UPDATE t_demo_inv_bal SET fqty=fqty+?,flastbill = CASE ? WHEN '1' THEN ? ELSE flastbill END "
                + ",fmodifytime = ?  WHERE fkeycol=?", sql);
        assertEquals(Arrays.asList("qty", "lastbill_flag", "lastbill", "modifytime", "keycol"), sqls.get(sql));
        run(tb, sqls, Map.of("qty", BigDecimal.ONE, "lastbill_flag", "1", "lastbill", "B1", "modifytime", new Date(),
                "keycol", "none"));
    }

    @Test
    void periodModelUpdatesByPeriod() {
        BalanceTB tb = BalanceTB.getBalanceTB("demo_inv_perbal");
        Map<String, List<String>> sqls = tb.getUpdateSql(false);
        assertEquals(1, sqls.size());
        List<String> params = sqls.values().iterator().next();
        // period is named five times, once after each of the two conditioned flow columns and
        // three more times, so the value map needs it only once.
        assertEquals(Arrays.asList("qty", "qty_in", "qty_out", "period", "qty_in", "period", "qty_out", "period",
                "qty_bal", "modifytime", "keycol", "period", "period"), params);
        // keycol "none" keeps the statement from touching real rows.
        run(tb, sqls, Map.of("qty", BigDecimal.ZERO, "qty_in", BigDecimal.ONE, "qty_out", BigDecimal.ZERO,
                "qty_bal", BigDecimal.ONE, "period", 202401, "modifytime", new Date(), "keycol", "none"));
    }
}
