package kd.bos.bal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The save operation of bal_config runs BalConfigSave's validator before it saves.
 */
class BalConfigSaveHostTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void configWithoutBalanceIsRefusedAndNotSaved() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bal_config");
        config.set("id", 9001L);
        OperationResult result = OperationServiceHelper.executeOperate("save", "bal_config",
            new DynamicObject[] {config}, null);
        assertFalse(result.isSuccess());
        assertEquals("个性化配置中余额表不能为空。", result.getMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(9001L, "bal_config"));
    }

    @Test
    void configIsSavedWithTheNumberTheValidatorGives() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bal_config");
        config.set("id", 9002L);
        config.set("bal", "bal_host_test");
        OperationResult result = OperationServiceHelper.executeOperate("save", "bal_config",
            new DynamicObject[] {config}, null);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("bal_host_test", BusinessDataServiceHelper.loadSingle(9002L, "bal_config").getString("number"));
    }
}
