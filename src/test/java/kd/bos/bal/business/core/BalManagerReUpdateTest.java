/*
 * Tests recalculation of damaged bills. The entry of an audited bill is changed behind the
 * operations, and doReUpdate is then run for chosen rules. Each call is followed by a wait for the
 * async work, and only then are the balance, snapshot and log rows checked.
 */
package kd.bos.bal.business.core;

import static kd.bos.biz.balance.rule.UpdateTestData.count;
import static kd.bos.biz.balance.rule.UpdateTestData.dec;
import static kd.bos.biz.balance.rule.UpdateTestData.demoBill;
import static kd.bos.biz.balance.rule.UpdateTestData.run;
import static kd.bos.biz.balance.rule.UpdateTestData.unique;
import static kd.bos.biz.balance.rule.UpdateTestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.rule.UpdateTestData;
import kd.bos.host.Host;

/** Job 5: BalManager.doReUpdate recomputes the snapshots and balances of bills whose rows were damaged. */
public class BalManagerReUpdateTest {
    private static final String BAL_QTY = "SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?";
    private static final String PER_QTY = "SELECT FQTY_BAL FROM t_demo_inv_perbal WHERE FMATERIAL = ?";

    @BeforeAll
    static void deploy() {
        UpdateTestData.deploy();
    }

    /** The example bill's rule of the balance model. */
    public static UpdateRule rule(String bal) {
        // Picks the first of the bill's rules whose balance number equals bal. get() throws when
        // no rule matches.
        return UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill").stream()
            .filter(rule -> bal.equals(rule.getBalanceNo())).findFirst().get();
    }

    /** An audited example bill of 5 whose entry was then changed to the quantity outside its operations. */
    public static Object damagedBill(String material, int qty) {
        Object bill = demoBill(material, material, 5);
        run("audit", "demo_inv_bill", bill);
        // Changing the entry by SQL leaves the balances at the audited 5 while the bill now says
        // qty.
        UpdateTestData.execute("UPDATE t_demo_inv_bill_e SET FQTY = ? WHERE FPARENTID = ?", dec(qty), bill);
        return bill;
    }

    @Test
    void reUpdateRecomputesAndRollsBackTheGivenBillsAndRules() {
        String material = unique("R");
        Object bill = damagedBill(material, 8);
        Set<Object> ids = new HashSet<>(Set.of(bill));

        // Only the demo_inv_bal rule is recomputed. Its balance and active snapshot move to 8,
        // while the per-period balance, not named here, still shows 5.
        BalManager.doReUpdate(ids, rule("demo_inv_bal"));
        Host.awaitIdle(60000);
        assertEquals(dec(8), value(BAL_QTY, material));
        assertEquals(dec(8), value("SELECT FQTY_SP FROM t_demo_inv_bal_sp WHERE FBILLID = ? AND FSTATUS = 'A'", bill));
        assertEquals(dec(5), value(PER_QTY, material));

        // The false flag recomputes rather than rolls back. setSaveLog makes the run leave one
        // balance log row tagged with the bill ids in brackets, for example "[id]".
        BalReUpdateParam param = new BalReUpdateParam(ids, List.of(rule("demo_inv_perbal")), false);
        param.setSaveLog(true);
        BalManager.doReUpdate(param);
        Host.awaitIdle(60000);
        assertEquals(dec(8), value(PER_QTY, material));
        assertEquals(1, count("SELECT FID FROM t_bal_balance_log WHERE FBILLIDS_TAG = ? AND FOP = '#re_cal#' AND FTYPE = '2'"
            + " AND FRESULT = '1'", "[" + bill + "]"));

        // With the last flag true, both rules roll the bill back. Both balances drop to zero and
        // the active snapshot is removed.
        BalManager.doReUpdate(new BalReUpdateParam(ids, List.of(rule("demo_inv_bal"), rule("demo_inv_perbal")), true));
        Host.awaitIdle(60000);
        assertEquals(BigDecimal.ZERO, value(BAL_QTY, material));
        assertEquals(BigDecimal.ZERO, value(PER_QTY, material));
        assertEquals(0, count("SELECT FID FROM t_demo_inv_bal_sp WHERE FBILLID = ? AND FSTATUS = 'A'", bill));
    }
}
