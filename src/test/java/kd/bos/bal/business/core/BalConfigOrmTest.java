/*
 * Checks that a saved bal_config row overrides BalConfig's defaults only for values within range,
 * and leaves the defaults for fields the row leaves unset.
 */
package kd.bos.bal.business.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 21: BalConfig reads a balance's saved bal_config row over its built-in defaults. */
class BalConfigOrmTest {

    @Test
    void savedRowOfTheBalanceOverridesDefaultsWithinRange() {
        // The nanoTime suffix gives each run a balance name of its own, so an older saved row
        // cannot be read instead.
        String bal = "orm_cfg_" + System.nanoTime();
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("bal_config");
        conf.set("bal", bal);
        conf.set("number", bal);
        conf.set("nt_tx_bs", 77);
        // 99999 lies outside the accepted delay range, so BalConfig keeps the default of 1000, as
        // the assertion below expects.
        conf.set("nt_delay_ms", 99999);
        conf.set("eg_check_spcount", false);
        SaveServiceHelper.save(new DynamicObject[] {conf});

        BalConfig cfg = BalConfig.loadBalConfig(bal);
        assertEquals(77, cfg.getNotifyTxBatch());
        assertEquals(1000, cfg.getNotifyDelayMs(), "out of range: default kept");
        assertFalse(cfg.isCheckSpCount());
        assertTrue(cfg.isMergeSql(), "the row's metadata default");
        // The row does not set this field, so the built-in default of 100000 comes through.
        assertEquals(100000, cfg.getNotifyTopAllBatch());
    }
}
