/*
 * Checks that UpdateRuleCache returns the example's stored update rules, looked up by bill, by
 * balance and by rule id. It also checks that the cache keeps returning the same object until the
 * rule is saved again. The second test edits the stored rule demo_inv_bal_audit through the reader
 * and writer. It then redeploys the example metadata in finally, so later tests see the original
 * rule.
 */
package kd.bos.biz.balance.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.host.Host;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;

/** Job 24: the rule cache gives the example's stored update rules, and a saved change once its version moves. */
class UpdateRuleCacheMetaTest {

    @BeforeAll
    static void deploy() {
        Host.deploy(Paths.get("example/metadata"));
    }

    /**
     * A later rule of the same balance would replace an earlier one. For demo_inv_bill each of the
     * four balances has one rule.
     */
    private static Map<String, UpdateRule> byBalance(List<UpdateRule> rules) {
        Map<String, UpdateRule> map = new HashMap<>();
        for (UpdateRule rule : rules) {
            map.put(rule.getBalanceNo(), rule);
        }
        return map;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void rulesOfBillAndBalanceMatchTheStoredRules() {
        Map<String, UpdateRule> rules = byBalance(UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill"));
        assertEquals(set("demo_inv_bal", "demo_inv_bal_b", "demo_inv_bal_c", "demo_inv_perbal"), rules.keySet());

        UpdateRule real = rules.get("demo_inv_bal");
        assertEquals("demo_inv_bal_audit", real.getId());
        assertEquals(Arrays.asList("material", "warehouse"), real.getUpdateKeyCol());
        // qty is added to the balance, while lastbill is overwritten; BalanceTBMetaTest shows the
        // same split in the update SQL.
        assertEquals(set("qty"), real.getOccCol4Update());
        assertEquals(set("lastbill"), real.getCoverCol4Update());
        assertEquals("billentry.qty", real.getSrcColFullNameMap().get("qty"));
        assertEquals("billentry", real.getEntryName());
        // Besides the configured operations, the update set holds the marker #re_cal# and the
        // rollback set holds #re_rollback#.
        assertEquals(set("#re_cal#", "audit", "balupdate"), real.getUpdate());
        assertEquals(set("#re_rollback#", "unaudit"), real.getRollback());
        assertTrue(real.isEnable());

        List<UpdateRule> perRules = UpdateRuleCache.getUpdateRuleByBal("demo_inv_perbal");
        assertEquals(1, perRules.size());
        UpdateRule per = perRules.get(0);
        assertEquals("demo_inv_perbal_audit", per.getId());
        assertEquals(set("qty_in"), per.getOccCol4Update());
        assertEquals(set(), per.getCoverCol4Update());
        // The period column per_date of the period model takes its value from the bill's bizdate.
        assertEquals("bizdate", per.getPeriodColMap().get("per_date"));
    }

    @Test
    void savedChangeIsSeenAfterTheVersionMoves() {
        UpdateRule before = byBalance(UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill")).get("demo_inv_bal");
        // The same instance on a second read shows the rule is served from the cache.
        assertSame(before, byBalance(UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill")).get("demo_inv_bal"));

        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleReader().loadMeta("demo_inv_bal_audit", false);
        // Adding "unsubmit" and dropping the lastbill mapping gives two changes the test can see
        // after saving.
        meta.getRuleElement().setRollback("unaudit,unsubmit");
        meta.getRuleElement().getFieldMapPolicy().getBalanceFieldMapItems()
                .removeIf(item -> "lastbill".equals(item.getTargetField()));
        // The writer reports its outcome in a map under "success".
        assertEquals(Boolean.TRUE, BalanceUpdateRuleWriter.save(meta).get("success"));
        try {
            UpdateRule after = byBalance(UpdateRuleCache.getUpdateRuleByBill("demo_inv_bill")).get("demo_inv_bal");
            // A new instance means the cache reloaded the rule after the save.
            assertNotSame(before, after);
            assertEquals(set("#re_rollback#", "unaudit", "unsubmit"), after.getRollback());
            assertEquals(set(), after.getCoverCol4Update());
            // The lookup by rule id must return the very object that the lookup by bill returned.
            assertSame(after, UpdateRuleCache.getUpdateRuleFromCache("demo_inv_bal_audit"));
        } finally {
            // Redeploying restores the stored rule even when an assertion above fails.
            Host.deploy(Paths.get("example/metadata"));
        }
    }
}
