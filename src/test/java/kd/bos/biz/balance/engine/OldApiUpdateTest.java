/*
 * Tests the older BalanceUpdateManager entries. doUpdate, run inside a required transaction,
 * changes the balance but leaves an updating record that the next unaudit settles. doReUpdate
 * throws while the engine switch oldapistatus is off and re-updates a damaged bill once the switch
 * is on. The switch is set through the bal_config form and turned back off in finally, so later
 * tests always start with it off.
 */
package kd.bos.biz.balance.engine;

import static kd.bos.biz.balance.rule.UpdateTestData.count;
import static kd.bos.biz.balance.rule.UpdateTestData.dec;
import static kd.bos.biz.balance.rule.UpdateTestData.demoBill;
import static kd.bos.biz.balance.rule.UpdateTestData.run;
import static kd.bos.biz.balance.rule.UpdateTestData.unique;
import static kd.bos.biz.balance.rule.UpdateTestData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.core.BalManagerReUpdateTest;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.biz.balance.rule.UpdateTestData;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;

/** Jobs 1 and 5: the old BalanceUpdateManager entries; doReUpdate only while the switch on the engine parameters form is on. */
class OldApiUpdateTest {

    @BeforeAll
    static void deploy() {
        UpdateTestData.deploy();
    }

    @Test
    void oldUpdateOfAContextIsSettledByTheNextOperation() {
        // Confirms the audit rule is among the rules loaded for demo_inv_bal before using it.
        assertTrue(BalanceUpdateManager.loadUpdateRule("demo_inv_bal").stream()
            .anyMatch(rule -> "demo_inv_bal_audit".equals(rule.getId())));
        String material = unique("U");
        Object bill = demoBill(material, material, 4);
        // The update runs inside a required transaction that the try block ends.
        try (TXHandle tx = TX.required()) {
            BalanceUpdateManager.doUpdate(new UpdateCtx("audit", "demo_inv_bill", new HashSet<>(Set.of(bill))));
        }
        assertEquals(dec(4), value("SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));
        // nothing published this update: the unaudit settles its pending transaction before its own
        assertEquals(1, count("SELECT FID FROM T_BAL_UPDATING WHERE FBILLID = ? AND FRULEID = 'demo_inv_bal_audit'", bill));
        run("unaudit", "demo_inv_bill", bill);
        // Zero after the unaudit shows that the 4 from doUpdate was settled and then taken back.
        assertEquals(BigDecimal.ZERO, value("SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));
    }

    @Test
    void oldReUpdateIsRefusedUntilTheSwitchIsOn() {
        String material = unique("O");
        // The asserts show the helper's bill carries 7 while its balance reads 5.
        Set<Object> ids = new HashSet<>(Set.of(BalManagerReUpdateTest.damagedBill(material, 7)));
        UpdateRule rule = BalManagerReUpdateTest.rule("demo_inv_bal");
        FormHost form = FormHost.openForm("bal_config");
        try {
            form.getModel().setValue("oldapistatus", false);
            // Comparing the message text ties the test to the exact wording of the refusal.
            KDBizException e = assertThrows(KDBizException.class, () -> BalanceUpdateManager.doReUpdate(ids, rule));
            assertEquals("BalanceUpdateManager.doReUpdate接口已被禁用，请使用余额模型应用中的巡检重算功能。", e.getMessage());
            // The refused call leaves the balance at its damaged value.
            assertEquals(dec(5), value("SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));

            form.getModel().setValue("oldapistatus", true);
            BalanceUpdateManager.doReUpdate(ids, rule);
            // The test waits for the host's queued work before reading the balance.
            Host.awaitIdle(60000);
            assertEquals(dec(7), value("SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));
        } finally {
            form.getModel().setValue("oldapistatus", false);
            form.close();
        }
    }
}
