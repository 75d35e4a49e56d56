/*
 * Runs check-and-repair tasks end to end. A demo bill is audited and the queue awaited, then plain
 * SQL damages a balance, snapshot or bill. The bal_check_repair form is filled and published, and
 * the one sub-task is read back with its status and result data. Repairs come either from a repair
 * operation on that sub-task or from publishing a second task of a repair type, after which the
 * tables are read again. The service type property is set only around some publishes and cleared
 * in finally, so later tests see the default.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 7: check-and-repair tasks published from the bal_check_repair form and run through the queue. */
public class CheckTaskRepairTest {

    @BeforeAll
    static void start() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
    }

    /**
     * Adds one entry per warehouse (W1 when none is given), all with the same material and
     * quantity. date is yyyy-MM-dd or null for today. It waits up to 30 seconds so the balance
     * update has run before the caller damages data.
     */
    public static DynamicObject audit(String material, String qty, String date, String... warehouses) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_inv_bill");
        bill.set("billno", "RP-" + System.nanoTime());
        bill.set("bizdate", date == null ? new Date() : new SimpleDateFormat("yyyy-MM-dd").parse(date));
        for (String w : warehouses.length == 0 ? new String[] {"W1"} : warehouses) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", material);
            row.set("warehouse", w);
            row.set("qty", new BigDecimal(qty));
        }
        DynamicObject[] bills = {bill};
        assertTrue(OperationServiceHelper.executeOperate("save", "demo_inv_bill", bills, null).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("audit", "demo_inv_bill", bills, null).isSuccess());
        assertTrue(Host.awaitIdle(30000));
        return bill;
    }

    public static void sql(String sql, Object... params) {
        // Runs one statement with one parameter row on the sys route.
        DB.executeBatch(DBRoute.of("sys"), sql, Collections.singletonList(params));
    }

    /** Rows of a query, values joined by ",". */
    public static List<String> rows(String sql, Object... params) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("repairTest", DBRoute.of("sys"), sql, params)) {
            for (Row r : ds) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    Object v = r.get(i);
                    // BigDecimal values lose trailing zeros (5.000 prints as 5) and null prints as
                    // the text null.
                    values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }

    static String balId(String material) {
        // Returns the first row's id and throws if the material has no balance row.
        return rows("SELECT fid FROM t_demo_inv_bal WHERE fmaterial=?", material).get(0);
    }

    /** The form filled as a user fills it; ids go to the id set. */
    static FormHost form(String type, String bal, String range, Object... ids) {
        FormHost form = FormHost.openForm("bal_check_repair");
        form.getModel().setValue("taskno", "T" + System.nanoTime());
        form.getModel().setValue("tasktype", type);
        form.getModel().setValue("bal", bal);
        // A null range leaves the form's own choice, which the disabled-rule test checks to be B
        // for type J.
        if (range != null) {
            form.getModel().setValue("oprange", range);
        }
        form.getModel().setValue("idset_tag", ids.length == 0 ? null : StringUtils.join(ids, ","));
        return form;
    }

    public static FilterCondition equal(String field, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("=");
        row.setValue(Collections.singletonList(value));
        FilterCondition condition = new FilterCondition();
        // A single-row filter comparing the field with = against the one value.
        condition.setFilterRow(Collections.singletonList(row));
        return condition;
    }

    /** Publishes the task and waits until its sub-tasks ran; gives the task's id. */
    static Object publish(FormHost form) {
        form.itemClick("publishtask");
        assertTrue(Host.awaitIdle(60000));
        Object pk = form.getModel().getDataEntity().getPkValue();
        // Right after publishing, the parent's opresult must be B; on failure the form's messages
        // are shown.
        assertEquals("B", QueryServiceHelper.queryOne("bal_check_repair", "opresult",
            new QFilter("id", "=", pk).toArray()).getString("opresult"), () -> form.getMessages().toString());
        return pk;
    }

    /** The one sub-task of a task. */
    static DynamicObject task(Object parent) {
        List<DynamicObject> tasks = QueryServiceHelper.query("bal_check_repair_task",
            "id,status,resultdata_tag", new QFilter("parenttask", "=", parent).toArray());
        // Fails unless exactly one sub-task exists, which holds for every task these tests
        // publish.
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    /** The sub-task found the data with the id to differ. */
    static DynamicObject differs(Object parent, Object id) {
        DynamicObject task = task(parent);
        assertEquals("C", task.getString("status"));
        assertTrue(task.getString("resultdata_tag").contains(id.toString()), task.getString("resultdata_tag"));
        return task;
    }

    static OperationResult op(String op, DynamicObject task) {
        // Runs the operation on the sub-task by id, then waits so its effects are in the tables
        // before the caller reads them.
        OperationResult result = OperationServiceHelper.executeOperate(op, "bal_check_repair_task", new Object[] {task.get("id")}, null);
        assertTrue(Host.awaitIdle(60000));
        return result;
    }

    @Test
    void sumCheckFindsTheDamagedBalanceAndTheRepairButtonFixesIt() throws Exception {
        String m = "C" + System.nanoTime();
        audit(m, "5", null);
        // Adding 3 makes the balance differ from the 5 the bill posted. The sum check on that id
        // must report it, goon is refused, showtask lists exactly this sub-task, and repair brings
        // the quantity back to 5 with status D.
        sql("UPDATE t_demo_inv_bal SET fqty=fqty+3 WHERE fmaterial=?", m);
        Object pk = publish(form("C", "demo_inv_bal", "B", balId(m)));
        DynamicObject task = differs(pk, rows("SELECT fkeycol FROM t_demo_inv_bal WHERE fmaterial=?", m).get(0));
        assertFalse(op("goon", task).isSuccess(), "differences wait for repair");

        FormHost list = FormHost.openList("bal_check_repair");
        list.selectPks(pk);
        list.itemClick("showtask");
        assertEquals(List.of(task.get("id")), FormHost.listChoices((ListShowParameter) list.getShownForms().get(0)));

        assertTrue(op("repair", task).isSuccess());
        assertEquals("D", task(pk).getString("status"));
        assertEquals(List.of("5"), rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));
    }

    @Test
    void periodSumRepairRebuildsADeletedPeriodRow() throws Exception {
        String m = "P" + System.nanoTime();
        // Bills in 202401 (5) and 202403 (2). The 202403 row is deleted and the 202401 row gets a
        // wrong end period and in quantity. The H repair filtered on the material rebuilds both:
        // 202401 ends at 202403 with 0 + 5 = 5, and 202403 opens at 5, takes 2 in and closes at 7.
        audit(m, "5", "2024-01-15");
        audit(m, "2", "2024-03-10");
        String q = "SELECT fid FROM t_demo_inv_perbal WHERE fmaterial=? ORDER BY fperiod";
        List<String> ids = rows(q, m);
        sql("DELETE FROM t_demo_inv_perbal WHERE fid=?", ids.get(1));
        sql("UPDATE t_demo_inv_perbal SET fendperiod=999999, fqty_in=9 WHERE fid=?", ids.get(0));
        FormHost form = form("H", "demo_inv_perbal", "D");
        form.<FilterGrid>getControl("balfsitem").SetValue(equal("material", m));
        assertEquals("F", task(publish(form)).getString("status"));
        assertEquals(List.of("202401,202403,0,5,5", "202403,999999,5,2,7"), rows(
            "SELECT fperiod, fendperiod, fqty, fqty_in, fqty_bal FROM t_demo_inv_perbal WHERE fmaterial=? ORDER BY fperiod", m));
    }

    @Test
    void keyColumnCheckOverRpcAndRepair() throws Exception {
        String m = "K" + System.nanoTime();
        audit(m, "5", null);
        String id = balId(m);
        String key = rows("SELECT fkeycol FROM t_demo_inv_bal WHERE fid=?", id).get(0);
        // The key column is changed in both the balance and its snapshots, so the check over RPC
        // reports the id and the F task must restore the original key in both tables.
        sql("UPDATE t_demo_inv_bal SET fkeycol=? WHERE fid=?", "bad" + m, id);
        sql("UPDATE t_demo_inv_bal_sp SET fkeycol=? WHERE fkeycol=?", "bad" + m, key);
        System.setProperty("bal.service.type", "rpc");
        try {
            differs(publish(form("A", "demo_inv_bal", "B", id)), id);
        } finally {
            System.clearProperty("bal.service.type");
        }
        assertEquals("F", task(publish(form("F", "demo_inv_bal", "B", id))).getString("status"));
        assertEquals(List.of(key), rows("SELECT fkeycol FROM t_demo_inv_bal WHERE fid=?", id));
        assertEquals(List.of(key), rows("SELECT fkeycol FROM t_demo_inv_bal_sp WHERE fkeycol IN (?,?)", key, "bad" + m));
    }

    @Test
    void billSnapshotCheckAndRepairFollowTheChangedBill() throws Exception {
        String m = "B" + System.nanoTime();
        // 4 is posted in W1 and W2, then the bill's entries change behind the engine: W2 to 9 and
        // W1 moved to W3. After the G repair the balance follows the changed bill: W1 0, W2 9, W3
        // 4.
        DynamicObject bill = audit(m, "4", null, "W1", "W2");
        sql("UPDATE t_demo_inv_bill_e SET fqty=9 WHERE fparentid=? AND fwarehouse='W2'", bill.getPkValue());
        sql("UPDATE t_demo_inv_bill_e SET fwarehouse='W3' WHERE fparentid=? AND fwarehouse='W1'", bill.getPkValue());
        FormHost form = form("B", "demo_inv_bal", "C");
        form.getModel().setValue("bill", "demo_inv_bill");
        form.<FilterGrid>getControl("billfsitem").SetValue(equal("billno", bill.getString("billno")));
        differs(publish(form), bill.getPkValue());
        assertEquals("F", task(publish(form("G", "demo_inv_bal", "B", bill.getPkValue()))).getString("status"));
        assertEquals(List.of("W1,0", "W2,9", "W3,4"),
            rows("SELECT fwarehouse, fqty FROM t_demo_inv_bal WHERE fmaterial=? ORDER BY fwarehouse", m));
    }

    @Test
    void deletedBillCheckAndRepairTakeItsQuantityBack() throws Exception {
        String m = "D" + System.nanoTime();
        Object id = audit(m, "5", null).getPkValue();
        sql("DELETE FROM t_demo_inv_bill_e WHERE fparentid=?", id);
        sql("DELETE FROM t_demo_inv_bill WHERE fid=?", id);
        differs(publish(form("D", "demo_inv_bal", "B", id)), id);
        assertEquals("F", task(publish(form("I", "demo_inv_bal", "B", id))).getString("status"));
        assertEquals(List.of("0"), rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));
        assertEquals(List.of("B"), rows("SELECT fstatus FROM t_demo_inv_bal_sp WHERE fbillid=?", id));
    }

    @Test
    void disabledRuleCheckTakesItsBillsBackAndClearTaskDropsTheirSnapshots() throws Exception {
        // A copy of the audit rule under a new id posts the bill a second time, 10 in all.
        // Disabling the copy (status 0) lets the J check find the bill, and repair takes the
        // copy's 5 back. The finally block deletes the copy and calls updateRuleVersion for the
        // bill and the balance.
        String ruleId = "rp_rule_" + System.nanoTime();
        BalanceUpdateRuleMetadata rule = new BalanceUpdateRuleReader().loadMeta("demo_inv_bal_audit", false);
        rule.setId(ruleId);
        rule.setNumber(ruleId);
        assertEquals(Boolean.TRUE, BalanceUpdateRuleWriter.save(rule).get("success"));
        try {
            String m = "J" + System.nanoTime();
            Object id = audit(m, "5", null).getPkValue();
            assertEquals(List.of("10"), rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));
            rule.getRuleElement().setCustStatus("0");
            assertEquals(Boolean.TRUE, BalanceUpdateRuleWriter.save(rule).get("success"));

            FormHost form = form("J", "demo_inv_bal", null);
            // The updaterule F7 offers only the disabled copy.
            assertEquals("B", form.getModel().getValue("oprange"));
            form.getModel().setValue("bill", "demo_inv_bill");
            assertEquals(List.of(ruleId), FormHost.listChoices(form.f7("updaterule")), "only disabled rules");
            form.getModel().setValue("updaterule", ruleId);
            assertTrue(op("repair", differs(publish(form), id)).isSuccess());
            assertEquals(List.of("5"), rows("SELECT fqty FROM t_demo_inv_bal WHERE fmaterial=?", m));

            // The clear task (E) ends in F and refuses goon, leaving only the original rule's
            // snapshot row with status A.
            DynamicObject clear = task(publish(form("E", "demo_inv_bal", null)));
            assertEquals("F", clear.getString("status"));
            assertFalse(op("goon", clear).isSuccess(), "clear tasks only retry");
            assertEquals(List.of("demo_inv_bal_audit,A"), rows("SELECT fupdateruleid, fstatus FROM t_demo_inv_bal_sp WHERE fbillid=?", id));
        } finally {
            sql("DELETE FROM t_bal_updateruledesign WHERE fid=?", ruleId);
            sql("DELETE FROM t_bal_updateruledesign_l WHERE fid=?", ruleId);
            BalanceRuleCacheUtils.updateRuleVersion("demo_inv_bill");
            BalanceRuleCacheUtils.updateRuleVersion("demo_inv_bal");
        }
    }

    @Test
    void publishedTaskIsNotPublishedAgainAndForceStopEndsItsSubTasks() throws Exception {
        String m = "S" + System.nanoTime();
        audit(m, "5", null);
        FormHost form = form("A", "demo_inv_bal", "B", balId(m));
        Object pk = publish(form);
        // Publishing again from the same form is refused with a message. After forcestop, a retry
        // of the sub-task fails with the message RepairTaskOrmTest also checks.
        form.itemClick("publishtask");
        assertEquals(List.of("已存在任务，不能重复发布，点击查看子任务。"), form.getMessages());
        assertTrue(OperationServiceHelper.executeOperate("forcestop", "bal_check_repair", new Object[] {pk}, null).isSuccess());
        OperationResult retry = op("retry", task(pk));
        assertFalse(retry.isSuccess());
        assertTrue(retry.getMessage().contains("父任务已手工终止"), retry.getMessage());
    }

    @Test
    void subTaskWhoseMessageIsNotDeliveredIsMarkedBusy() throws Exception {
        String m = "U" + System.nanoTime();
        audit(m, "5", null);
        FormHost form = form("A", "demo_inv_bal", "B", balId(m));
        // a service type the module does not know: the sub-task's message is not delivered
        System.setProperty("bal.service.type", "none");
        try {
            form.itemClick("publishtask");
            assertTrue(Host.awaitIdle(60000));
        } finally {
            System.clearProperty("bal.service.type");
        }
        // With the message not delivered, the only sub-task stays in status B with run status 3;
        // get(0) expects that one sub-task to exist.
        List<DynamicObject> tasks = QueryServiceHelper.query("bal_check_repair_task", "status,runstatus",
            new QFilter("parenttask", "=", form.getModel().getDataEntity().getPkValue()).toArray());
        assertEquals("B", tasks.get(0).getString("status"));
        assertEquals("3", tasks.get(0).getString("runstatus"));
    }
}
