/*
 * Drives the bal_config form through its model and toolbar and reads the effects back through
 * BalConfig and the app cache. The first test is one edit session, in order: defaults, the
 * parameter JSON, reset, new values, the oldapistatus switch, save, then reopening the saved
 * record. The switch lives in the app cache, so the finally block removes it even when an
 * assertion fails. The other tests save a setting for the demo model and follow its effect through
 * an audit and unaudit, and check the error shown when no balance table is set.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.biz.balance.rule.UpdateTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 21: engine parameters through the bal_config form with BalConfigEdit and BalConfigSave. */
class BalConfigFormTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void editShowResetToggleSaveAndReadBack() {
        // nanoTime makes the balance id unique to this run, so the saved config is the only one
        // loadBalConfig finds for it.
        String bal = "bal_cfgform_" + System.nanoTime();
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bal_balanceinfo");
        info.set("id", bal);
        info.set("number", bal);
        SaveServiceHelper.save(new DynamicObject[] {info});

        FormHost form = FormHost.openForm("bal_config");
        IDataModel model = form.getModel();
        // Right after opening, the model holds the defaults 1000 ms and switch off, and filling
        // them does not count as a change.
        assertEquals(1000, model.getValue("nt_delay_ms"));
        assertEquals(false, model.getValue("oldapistatus"));
        assertFalse(model.getDataChanged(), "defaults are not edits");
        assertFalse(form.isVisible("paramdetailap"));

        form.itemClick("showparam");
        assertTrue(form.isVisible("paramdetailap"));
        String shown = form.<CodeEdit>getControl("paramdetail").getText();
        // The shown JSON keys each parameter as name(name) under params, e.g.
        // nt_delay_ms(nt_delay_ms).
        assertEquals(1000, JSON.parseObject(shown).getJSONObject("params").getIntValue("nt_delay_ms(nt_delay_ms)"));

        model.setValue("bal", bal);
        model.setValue("nt_delay_ms", 3000);
        model.setValue("eg_check_spcount", false);
        // reset puts the edited values back to their defaults (3000 to 1000, false to true). It
        // comes before the final values 2500 and 70, which are the ones saved.
        form.itemClick("reset");
        assertEquals(1000, model.getValue("nt_delay_ms"));
        assertEquals(true, model.getValue("eg_check_spcount"));
        model.setValue("nt_delay_ms", 2500);
        model.setValue("nt_tx_bs", 70);

        try {
            model.setValue("oldapistatus", true);
            // Setting the switch writes "1" to the app cache at once, before any save.
            assertEquals("1", AppCache.get("bal").get("bal.oldapistatus", String.class));

            assertTrue(form.itemClick("save"));
            assertTrue(form.getMessages("error").isEmpty(), () -> String.valueOf(form.getMessages()));
            assertEquals(bal, model.getDataEntity().getString("number"));
            assertFalse(model.getDataChanged());

            BalConfig cfg = BalConfig.loadBalConfig(bal);
            assertEquals(2500, cfg.getNotifyDelayMs());
            assertEquals(70, cfg.getNotifyTxBatch());

            // Reopening by the saved primary key shows 2500 from the record, while the switch
            // value comes from the app cache set above.
            FormHost again = FormHost.openForm("bal_config", model.getDataEntity().getPkValue());
            assertEquals(2500, again.getModel().getValue("nt_delay_ms"));
            assertEquals(true, again.getModel().getValue("oldapistatus"), "the switch is read from the app cache");
            again.getModel().setValue("oldapistatus", false);
        } finally {
            AppCache.get("bal").remove("bal.oldapistatus");
        }
        assertNull(AppCache.get("bal").get("bal.oldapistatus", String.class));
    }

    @Test
    void unauditOfAModelThatIgnoresZeroCoverTakesTheBillBack() {
        Host.deploy(Paths.get("example/metadata"));
        FormHost form = FormHost.openForm("bal_config");
        form.getModel().setValue("bal", "demo_inv_bal");
        form.getModel().setValue("eg_ignore_cover", true);
        assertTrue(form.itemClick("save"));
        // With ignore-cover saved for demo_inv_bal, auditing then unauditing a bill of 5 must
        // bring the material's quantity back to zero.
        assertTrue(BalConfig.loadBalConfig("demo_inv_bal").isIgnoreCover4Zero());

        String material = UpdateTestData.unique("IC");
        Object bill = UpdateTestData.demoBill(material, material, 5);
        UpdateTestData.run("audit", "demo_inv_bill", bill);
        UpdateTestData.run("unaudit", "demo_inv_bill", bill);
        assertEquals(BigDecimal.ZERO, UpdateTestData.value("SELECT FQTY FROM t_demo_inv_bal WHERE FMATERIAL = ?", material));
    }

    @Test
    void saveWithoutBalanceTableShowsTheValidationError() {
        FormHost form = FormHost.openForm("bal_config");
        // invokeOperation returns the result, so the failure can be asserted; the validation text
        // is the form's first error message.
        OperationResult result = form.invokeOperation("save");
        assertFalse(result.isSuccess());
        assertEquals("个性化配置中余额表不能为空。", form.getMessages("error").get(0));
    }
}
