/*
 * Shared steps for the archive tests on the example models. Demo bills are saved and operated
 * through the operation service, and any failed result fails the test at once. A material's
 * balance record can be backdated with plain SQL, and the balance, key column and archive tables
 * are read back by material or key. The record split form is driven like a user would, then the
 * host queue is awaited. One counter supplies every generated number, so bill numbers, task
 * numbers and backdated ids differ within a run.
 */
package kd.bos.bal.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Data of the archive tests on the example's models: bills of one row in warehouse W1, their
 * balance records and snapshots.
 */
public final class ArchiveTestData {
    /**
     * Seeded from System.nanoTime() modulo 1,000,000 so runs start at different numbers;
     * incrementAndGet keeps values distinct across threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1_000_000L);
    private static final DBRoute ROUTE = DBRoute.of("sys");

    private ArchiveTestData() {
    }

    public static void start() {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));
    }

    public static String uid(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    /** Saves a bill with the id (0: a new one), business date, material and quantity. */
    public static long bill(long id, Date bizdate, String material, int qty) {
        // Every bill gets exactly one entry row, always in warehouse W1.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_inv_bill");
        bill.set("id", id);
        bill.set("billno", uid("AB"));
        bill.set("bizdate", bizdate);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("warehouse", "W1");
        row.set("qty", BigDecimal.valueOf(qty));
        // check() stops the test with the operation's message when save fails, so the id returned
        // is that of a saved bill.
        check(OperationServiceHelper.executeOperate("save", "demo_inv_bill", new DynamicObject[] {bill}, null));
        return (Long) bill.getPkValue();
    }

    public static void run(String op, long bill) {
        check(OperationServiceHelper.executeOperate(op, "demo_inv_bill", new Object[] {bill}, null));
    }

    private static void check(OperationResult result) {
        assertTrue(result.isSuccess(), result.getMessage());
    }

    /** Makes the material's balance record one made and last changed that many days ago. */
    public static void age(String material, int days) {
        // Moves both id and modify time back by the same number of days. The new id is
        // getIdByDays(days) plus a fresh counter value, so two records aged by the same days still
        // get different ids.
        DB.executeBatch(ROUTE, "UPDATE t_demo_inv_bal SET FID=?, FMODIFYTIME=? WHERE FMATERIAL=?", Collections.singletonList(
                new Object[] {BalUtil.getIdByDays(days) + SEQ.incrementAndGet(), BalUtil.getDateByDays(days), material}));
    }

    public static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        // Copies each row into an Object array in column order; try-with-resources closes the data
        // set even if a read fails.
        try (DataSet data = DB.queryDataSet("ArchiveTestData", ROUTE, sql, params)) {
            int count = data.getRowMeta().getFields().length;
            for (Row row : data) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** The material's balance records: keycol, qty. */
    public static List<Object[]> balance(String material) {
        return rows("SELECT FKEYCOL, FQTY FROM t_demo_inv_bal WHERE FMATERIAL=?", material);
    }

    public static int qty(String material) {
        // Reads only the first balance row: it throws if the material has none, and intValueExact
        // throws on a fractional quantity.
        return ((BigDecimal) balance(material).get(0)[1]).intValueExact();
    }

    public static String keycol(String material) {
        return (String) balance(material).get(0)[0];
    }

    public static int archived(String keycol) {
        // Counts rows of the archive table for one key column; 0 means nothing is archived under
        // that key.
        return rows("SELECT FID FROM T_DEMO_INV_BAL_KB WHERE FKEYCOL=?", keycol).size();
    }

    /**
     * Publishes on the record split form a task ("1" archive, "2" revert) on the real-time model,
     * filtered on the materials if any; waits until its sub-tasks have run.
     */
    public static FormHost publishRecordSplit(String taskType, String... materials) {
        FormHost form = FormHost.openForm("bal_record_split");
        form.getModel().setValue("taskno", uid("RS"));
        form.getModel().setValue("tasktype", taskType);
        form.getModel().setValue("bal", "demo_inv_bal");
        // With no materials the filter grid is left as the form opened it.
        if (materials.length > 0) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName("material");
            row.setCompareType("in");
            row.setValue(new ArrayList<>(List.of(materials)));
            FilterCondition condition = new FilterCondition();
            condition.getFilterRow().add(row);
            ((FilterGrid) form.getControl("balfsitem")).SetValue(condition);
        }
        form.itemClick("publishtask");
        // Fails the test unless the host is idle within 60 seconds, so the sub-tasks have run
        // before callers read the tables.
        assertTrue(Host.awaitIdle(60000));
        return form;
    }
}
