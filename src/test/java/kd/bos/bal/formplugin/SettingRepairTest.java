/*
 * Checks that a check/repair setting saved on bal_check_repair_setting narrows which bills a
 * bill-snapshot check and repair count. Two bills are audited for one material. A setting with a
 * billno condition for one of them is saved through the condition editor. A check task and a
 * repair task are then published through the CheckTaskRepairTest helpers. The setting is deleted
 * in finally.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 8: the check/repair setting limits the bills that a bill-snapshot check and repair count as updated. */
class SettingRepairTest {

    @BeforeAll
    static void start() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
    }

    @Test
    void conditionSetOnTheFormLimitsTheBillsTheRepairKeeps() throws Exception {
        String m = "ST" + System.nanoTime();
        // Two bills for one material are audited with 4 and 6. The repair later shows which of
        // them still counts.
        DynamicObject kept = CheckTaskRepairTest.audit(m, "4", null);
        DynamicObject other = CheckTaskRepairTest.audit(m, "6", null);

        FormHost form = FormHost.openForm("bal_check_repair_setting");
        IDataModel model = form.getModel();
        model.setValue("bal", "demo_inv_bal");
        // Choosing the model fills the first rule row with its update rule, demo_inv_bal_audit.
        assertEquals("demo_inv_bal_audit", ((DynamicObject) model.getValue("rule", 0)).getPkValue());
        // hasfilter "A" on that row asks for a condition, so saving without one fails with a
        // message naming the rule.
        model.setValue("hasfilter", "A", 0);
        form.itemClick("save");
        assertEquals(List.of("规则demo_inv_bal_audit，需设置重算条件。"), form.getMessages());

        form.setEntryCurrentRowIndex("ruleentry", 0);
        // Clicking billfs_st opens the condition editor for the rule's bill. Closing it with a
        // serialized CRCondition hands the condition back as if it had been entered there.
        form.click("billfs_st");
        FormShowParameter shown = form.getShownForms().get(0);
        assertEquals("demo_inv_bill", shown.getCustomParam("entitynumber"));
        CRCondition condition = new CRCondition();
        condition.setFilterCondition(CheckTaskRepairTest.equal("billno", kept.getString("billno")));
        condition.setExprDesc("billno = " + kept.getString("billno"));
        form.closeShown(shown, SerializationUtils.toJsonString(condition));
        assertTrue(form.itemClick("save"));
        Object pk = model.getDataEntity().getPkValue();
        try {
            // The supplier prints every message if the count is not one.
            assertEquals(1, form.getMessages().size(), () -> form.getMessages().toString());
            FormHost again = FormHost.openForm("bal_check_repair_setting", pk);
            assertEquals("demo_inv_bal", again.getModel().getValue("no"));
            // The row shows the condition's description, not its filter.
            assertEquals(condition.getExprDesc(), again.getModel().getValue("billfs_st", 0));

            Object[] ids = {kept.getPkValue(), other.getPkValue()};
            DynamicObject check = CheckTaskRepairTest.task(CheckTaskRepairTest.publish(CheckTaskRepairTest.form("B", "demo_inv_bal", "B", ids)));
            // The check's result lists only the bill outside the condition.
            assertEquals("{\"ids\":[" + other.getPkValue() + "]}", check.getString("resultdata_tag"));
            CheckTaskRepairTest.publish(CheckTaskRepairTest.form("G", "demo_inv_bal", "B", ids));
            // After the repair only the kept bill's 4 is stored; the other bill's 6 no longer
            // counts.
            assertEquals(List.of("4"), CheckTaskRepairTest.rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));
        } finally {
            // The setting is deleted even on failure, since it would narrow repairs in later
            // tests.
            assertTrue(OperationServiceHelper.executeOperate("delete", "bal_check_repair_setting", new Object[] {pk}, null).isSuccess());
        }
    }
}
