/*
 * Checks the design of balance update rules through the rule list, the rule edit form and saving.
 * Helpers open the list on the dsn app node and create a rule for dsn_bill. They map the dimension
 * and quantity fields through the field selectors and save, requiring no error. The tests run a
 * bill against a new rule and inherit a deployed rule. They check the refusals in product mode and
 * under another isv id, the save validator's messages, naming a missing field path, and a save
 * under a number already in use.
 */
package kd.bos.bal.formplugin.updaterule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 13: update rules designed in RuleTreeList / RuleEdit and saved through UpdateRuleSave. */
class RuleDesignTest {

    @BeforeAll
    static void deploy() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
        // Adds the metadata under src/test/resources/design on top of the example metadata.
        Host.deploy(Paths.get("src/test/resources/design"));
    }

    private static FormShowParameter last(FormHost host) {
        List<FormShowParameter> shown = host.getShownForms();
        // The form opened last is the one the previous click showed.
        return shown.get(shown.size() - 1);
    }

    /** The rule list on the node of the design bill's app. */
    private static FormHost list() {
        FormHost list = FormHost.openList("bal_balanceupdaterule");
        // Requires dsn among the app nodes under the root before clicking it; the list is then
        // filtered to that app's rules.
        assertTrue(list.refreshNode(null).get(0).getChildren().stream().anyMatch(app -> "dsn".equals(app.getId())));
        list.treeNodeClick("dsn");
        assertTrue(list.getRows().stream().allMatch(r -> "dsn".equals(r.getString("bizappid"))));
        return list;
    }

    /** A new rule form from the list, with bill, balance model and operations chosen. */
    private static FormHost newRule(FormHost list, String number, String bal) {
        assertTrue(list.itemClick("bar_new"));
        FormHost edit = list.openShown(last(list));
        IDataModel m = edit.getModel();
        m.setValue("number", number);
        m.setValue("name", "设计规则" + number);
        m.setValue("bill", "dsn_bill");
        m.setValue("bal", bal);
        // The update combo must offer audit before it is chosen.
        assertTrue(edit.<ComboEdit>getControl("update").getComboItems().stream().anyMatch(i -> "audit".equals(i.getValue())));
        m.setValue("update", "audit");
        m.setValue("rollback", "unaudit");
        return edit;
    }

    /** Picks the bill field of each entry row in the field selector its click shows. */
    private static void map(FormHost edit, String entry, String ctrl, String... fields) {
        // Row i of the entry is given fields[i], so the entry must already have at least as many
        // rows as fields are passed.
        for (int i = 0; i < fields.length; i++) {
            edit.setEntryCurrentRowIndex(entry, i);
            int shown = edit.getShownForms().size();
            edit.click(ctrl);
            // Each click must open exactly one new form; the control name is the failure message.
            assertEquals(shown + 1, edit.getShownForms().size(), ctrl);
            edit.closeShown(last(edit), fields[i]);
        }
    }

    private static void mapAll(FormHost edit) {
        map(edit, "dimentry", "dimbillcolname", "material", "warehouse");
        // The first quantity row gets value type "0" before qty is mapped.
        edit.getModel().setValue("occvaltype", "0", 0);
        map(edit, "occentry", "occbillcolname", "qty");
    }

    private static void save(FormHost edit) {
        assertTrue(edit.itemClick("bar_main", "save"));
        // The supplier shows all messages when an error is present.
        assertTrue(edit.getMessages("error").isEmpty(), () -> String.valueOf(edit.getMessages()));
    }

    private static String idOf(String number) {
        DynamicObject rule = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id",
                new QFilter[] {new QFilter("number", "=", number)});
        // null when no rule has the number; the validator test relies on this to prove nothing was
        // saved.
        return rule == null ? null : rule.getString("id");
    }

    /** A disabled rule saved through the form, opened again from the list by its link. */
    private static FormHost savedRule(FormHost list, String number) {
        FormHost edit = newRule(list, number, "dsn_bal");
        edit.getModel().setValue("enable", false);
        mapAll(edit);
        save(edit);
        edit.close();
        String id = idOf(number);
        // Looks up the list row holding the saved id and clicks its link, which shows the saved
        // rule.
        list.hyperLinkClick(list.getRows().indexOf(list.getRows().stream()
                .filter(r -> id.equals(r.getString("id"))).findFirst().orElseThrow()));
        return list.openShown(last(list));
    }

    private static BigDecimal qty(String material) {
        DynamicObject row = QueryServiceHelper.queryOne("dsn_bal", "qty",
                new QFilter[] {new QFilter("material", "=", material)});
        // No row counts as zero. stripTrailingZeros lets a stored 7.00 equal BigDecimal "7", since
        // BigDecimal.equals compares scale.
        return row == null ? BigDecimal.ZERO : row.getBigDecimal("qty").stripTrailingZeros();
    }

    private static void run(String op, Object pk) {
        assertTrue(OperationServiceHelper.executeOperate(op, "dsn_bill", new Object[] {pk}, null).isSuccess(), op);
    }

    @Test
    void developerCreatesRuleInListAndBillAuditUsesIt() {
        String number = "DSN-" + System.nanoTime();
        FormHost list = list();
        FormHost edit = newRule(list, number, "dsn_bal");
        // dsn_bal gives two dimension rows, matched by the material and warehouse mappings.
        assertEquals(2, edit.getModel().getEntryRowCount("dimentry"));
        mapAll(edit);
        // A picked field is shown with its entry's name in front.
        assertEquals("明细.物料", edit.getModel().getValue("dimbillcolname", 0));
        edit.click("dimexpr");
        // The expression editor receives the bill's fields as its tree nodes.
        assertTrue(String.valueOf(last(edit).getCustomParam("treenodes")).contains("material"), "the bill's fields");
        edit.closeShown(last(edit), null);
        save(edit);
        // A successful save clears the changed flag, so close succeeds without a prompt.
        assertFalse(edit.getModel().getDataChanged());
        assertTrue(edit.close());
        assertTrue(list.getRows().stream().anyMatch(r -> number.equals(r.getString("number"))));
        String id = idOf(number);
        // The saved rule is at once in the update rule cache for dsn_bill.
        assertTrue(UpdateRuleCache.getUpdateRuleByBill("dsn_bill").stream().anyMatch(r -> id.equals(r.getId())));

        String material = "DM" + System.nanoTime();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("dsn_bill");
        bill.set("billno", number);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("warehouse", "W1");
        row.set("qty", new BigDecimal("7"));
        assertTrue(OperationServiceHelper.executeOperate("save", "dsn_bill", new DynamicObject[] {bill}, null).isSuccess());
        run("audit", bill.getPkValue());
        // The audit adds 7 for the material, and the unaudit takes it back to zero.
        assertEquals(new BigDecimal("7"), qty(material));
        run("unaudit", bill.getPkValue());
        assertEquals(BigDecimal.ZERO, qty(material));
    }

    @Test
    void deployedRuleIsTheDevelopersToInheritAndEdit() {
        FormHost list = FormHost.openList("bal_balanceupdaterule");
        list.treeNodeClick("demo");
        list.selectPks("demo_inv_bal_audit");
        // Inheriting the deployed demo rule creates another rule for demo_inv_bal with its own
        // number and dev type "1".
        assertTrue(list.itemClick("bar_inherit"));
        assertEquals(List.of("扩展成功。"), list.getMessages("success"));
        DynamicObject inherited = QueryServiceHelper.queryOne("bal_balanceupdaterule", "id",
                new QFilter[] {new QFilter("number", "!=", "demo_inv_bal_audit"), new QFilter("balancetablenumber", "=", "demo_inv_bal")});
        assertEquals("1", new BalanceUpdateRuleReader().loadMeta(inherited.getString("id"), false).getDevType());

        list.hyperLinkClick(list.getRows().indexOf(list.getRows().stream()
                .filter(r -> "demo_inv_bal_audit".equals(r.getString("id"))).findFirst().orElseThrow()));
        FormHost edit = list.openShown(last(list));
        // The deployed rule opens with no lbisv label and no setFormStatus action.
        assertFalse(edit.isVisible("lbisv"));
        assertFalse(edit.getClientActions().containsKey("setFormStatus"));
    }

    @Test
    void productionEnvironmentAndOtherDevelopersCannotSave() {
        String number = "DSN-P" + System.nanoTime();
        FormHost list = list();
        FormHost edit = savedRule(list, number);
        // With env.product set, all four list buttons and the edit save are refused with tips.
        System.setProperty("env.product", "true");
        try {
            for (String item : new String[] {"bar_new", "bar_copy", "bar_ext", "bar_inherit"}) {
                assertFalse(list.itemClick(item), item);
            }
            assertEquals(4, list.getMessages("tip").size());
            edit.getModel().setValue("name", "生产环境修改");
            assertFalse(edit.itemClick("bar_main", "save"));
            assertEquals("生产环境不能直接调整配置，请在开发环境修改验证后，发布到生产环境。", edit.getMessages("tip").get(0));
        } finally {
            // Cleared in finally so that later steps and tests do not run in product mode.
            System.clearProperty("env.product");
        }

        // Under another isv id, the reopened rule shows lbisv and gets setFormStatus, and its save
        // fails with the different-developer error.
        System.setProperty("kd.isv.id", "other_isv");
        try {
            FormHost other = list.openShown(last(list));
            assertTrue(other.isVisible("lbisv"));
            assertTrue(other.getClientActions().containsKey("setFormStatus"));
            other.getModel().setValue("name", "他人修改");
            other.itemClick("bar_main", "save");
            assertEquals("开发商不同，不能修改元数据。", other.getMessages("error").get(0));
        } finally {
            System.clearProperty("kd.isv.id");
        }
        String id = idOf(number);
        // Neither refusal changed the stored name.
        assertEquals("设计规则" + number, new BalanceUpdateRuleReader().loadMeta(id, false).getName().getLocaleValue());

        // With both properties cleared, the first edit form's pending name change now saves.
        save(edit);
        assertEquals("生产环境修改", new BalanceUpdateRuleReader().loadMeta(id, false).getName().getLocaleValue());
    }

    @Test
    void saveValidatorRefusesIncompleteMappings() {
        String number = "DSN-V" + System.nanoTime();
        FormHost edit = newRule(list(), number, "dsn_bal");
        IDataModel m = edit.getModel();
        // Each save meets the next gap in turn. Nothing is mapped at first; value type "5" gives
        // the all-no-update message; the period model has no period policy; policy "1" has no date
        // field. The four errors come in that order, and no rule is stored.
        edit.itemClick("bar_main", "save");
        mapAll(edit);
        m.setValue("occvaltype", "5", 0);
        edit.itemClick("bar_main", "save");
        m.setValue("bal", "demo_inv_perbal");
        // The dimensions are mapped again after the switch to the period model, so the next save
        // fails only on the period policy.
        map(edit, "dimentry", "dimbillcolname", "material", "warehouse");
        edit.itemClick("bar_main", "save");
        m.setValue("periodpolicy", "1");
        edit.itemClick("bar_main", "save");
        assertEquals(List.of("字段物料对应的来源单字段不能为空。", "更新数据配置中更新方式不能都设置为“不更新”。",
                "期间余额规则期间计算策略不能为空。", "期间计算策略为“按源单日期字段计算”时，日期字段不能为空。"),
                edit.getMessages("error"));
        assertEquals(null, idOf(number));
    }

    @Test
    void fieldPathWithAMissingSegmentIsNamedAsMissing() {
        MainEntityType task = MetadataServiceHelper.getDataEntityType("bal_check_repair");
        String path = "bal.nosuchfield";
        // A path whose last segment does not exist yields notExistCol of the whole path.
        assertEquals(RuleUtil.notExistCol(path), RuleUtil.getColFullName(task, path));
    }

    @Test
    void saveOfAnotherRulesNumberShowsTheWritersMessage() {
        // The new rule takes the deployed rule's number.
        FormHost edit = newRule(list(), "demo_inv_bal_audit", "dsn_bal");
        mapAll(edit);
        assertTrue(edit.itemClick("bar_main", "save"));
        // The save returns true but only shows the writer's tip. The form stays changed, and the
        // deployed rule keeps demo_inv_bill as its source.
        assertEquals(List.of("update rule number demo_inv_bal_audit is already used"), edit.getMessages("tip"));
        assertTrue(edit.getModel().getDataChanged());
        assertEquals("demo_inv_bill", new BalanceUpdateRuleReader().loadMeta("demo_inv_bal_audit", false)
                .getRuleElement().getSourceEntityNumber());
    }
}
