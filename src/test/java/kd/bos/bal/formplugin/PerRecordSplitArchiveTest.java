/*
 * Checks that the period record split form cuts the demo period model's records at an archive
 * period, and that it refuses an invalid period. The main test audits bills for a fresh material
 * and then runs the split. It compares the material's records, through the compact text that
 * records builds, before and after the split, after retries, and after a later repair. repair
 * publishes a check-and-repair task limited to one material. Each read of the table follows a
 * Host.awaitIdle wait, so that queued balance work has finished before the rows are compared.
 */
package kd.bos.bal.formplugin;

import static kd.bos.bal.formplugin.ArchiveTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Job 12: the period split form splits the period records of the period model that span the
 * archive period.
 */
class PerRecordSplitArchiveTest {

    @BeforeAll
    static void start() {
        // Starts the shared archive fixture once for the class, before any test uses rows, bill or
        // run.
        ArchiveTestData.start();
    }

    /** The material's period records: period, end period, opening, in, closing; by period. */
    private static String records(String material) {
        StringBuilder text = new StringBuilder();
        // Each record becomes one "period-endperiod opening in closing;" segment, ordered by
        // period, so the whole material compares as one string. The quantities are cast to INT so
        // that decimal scale never shows in the text.
        for (Object[] row : rows("SELECT CONCAT(FPERIOD, '-', FENDPERIOD, ' ', CAST(FQTY AS INT), ' ',"
                + " CAST(FQTY_IN AS INT), ' ', CAST(FQTY_BAL AS INT), ';') FROM t_demo_inv_perbal"
                + " WHERE FMATERIAL=? ORDER BY FPERIOD", material)) {
            text.append(row[0]);
        }
        return text.toString();
    }

    /** A period sum check-and-repair of the material's records, run on the queue bal.check_task. */
    private static void repair(String material) {
        // Builds the check-repair form through CheckTaskRepairTest for the period model. It
        // narrows the form to this one material through the balfsitem filter grid and publishes
        // it.
        FormHost form = CheckTaskRepairTest.form("H", "demo_inv_perbal", "D");
        form.<FilterGrid>getControl("balfsitem").SetValue(CheckTaskRepairTest.equal("material", material));
        CheckTaskRepairTest.publish(form);
    }

    @Test
    void splitsRecordsSpanningThePeriodAndARetryChangesNothing() throws Exception {
        String material = uid("PS");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Two bills, in 2019-03 and 2021-05, give two records: 201903-202105 and an open-ended
        // 202105-999999.
        run("audit", bill(0L, format.parse("2019-03-10"), material, 5));
        run("audit", bill(0L, format.parse("2021-05-10"), material, 3));
        assertTrue(Host.awaitIdle(60000));
        // Traced: the first record opens at 0, takes in 5 and closes at 5. The second opens at
        // that 5, takes in 3 and closes at 8.
        assertEquals("201903-202105 0 5 5;202105-999999 5 3 8;", records(material));
        repair(material);

        FormHost form = FormHost.openForm("bal_per_record_split");
        // The form defaults the period to January of the previous year, as year*100+1; run in 2025
        // it reads 202401.
        assertEquals((Year.now().getValue() - 1) * 100 + 1, form.getModel().getValue("period"));
        form.getModel().setValue("bal", "demo_inv_perbal");
        // 202001 lies inside 201903-202105, so only the first record spans the period and is
        // split.
        form.getModel().setValue("period", 202001);
        try {
            form.itemClick("saveandrun");
            assertTrue(Host.awaitIdle(60000));
            // The span is cut at 202001. 201903-202001 keeps the in of 5 and closes at 5.
            // 202001-202105 opens at 5 with no in. The later record and the closing 8 stay as they
            // were.
            String split = "201903-202001 0 5 5;202001-202105 5 0 5;202105-999999 5 3 8;";
            assertEquals(split, records(material));
            form.refresh();
            assertEquals("D", form.getModel().getValue("status"));
            assertEquals("demo_inv_perbal_202001", form.getModel().getValue("taskno"));

            // Retrying a task that already finished must raise no message and leave the records
            // unchanged.
            form.itemClick("retry");
            assertTrue(Host.awaitIdle(60000));
            assertEquals(List.of(), form.getMessages());
            assertEquals(split, records(material));

            // a retry of several tasks at once runs each of them
            FormHost earlier = FormHost.openForm("bal_per_record_split");
            earlier.getModel().setValue("bal", "demo_inv_perbal");
            // 201901 comes before every record of this material, so this task has nothing of it to
            // split. The batch retry must still end it with status D.
            earlier.getModel().setValue("period", 201901);
            earlier.itemClick("saveandrun");
            assertTrue(Host.awaitIdle(60000));
            Object[] pks = {form.getModel().getDataEntity().getPkValue(), earlier.getModel().getDataEntity().getPkValue()};
            assertTrue(OperationServiceHelper.executeOperate("retry", "bal_per_record_split", pks, null).isSuccess());
            assertTrue(Host.awaitIdle(60000));
            for (Object pk : pks) {
                assertEquals("D", BusinessDataServiceHelper.loadSingle(pk, "bal_per_record_split").getString("status"));
            }
            assertEquals(split, records(material));

            // a repair on the queue thread that repaired before the split leaves the archived period alone
            CheckTaskRepairTest.sql("UPDATE t_demo_inv_perbal SET FQTY_IN=9 WHERE FMATERIAL=? AND FPERIOD=201903", material);
            repair(material);
            assertTrue(records(material).startsWith("201903-202001 0 9 5;"), records(material));
        } finally {
            // the split period is read by repairs of the model
            DeleteServiceHelper.delete("bal_per_record_split", new QFilter("bal", "=", "demo_inv_perbal").toArray());
        }
    }

    @Test
    void refusesAPeriodThatIsNotAMonth() {
        FormHost form = FormHost.openForm("bal_per_record_split");
        form.getModel().setValue("bal", "demo_inv_perbal");
        // Month 13 makes 202013 an invalid yyyymm period, so the save is refused with the single
        // invalid-period error and nothing runs.
        form.getModel().setValue("period", 202013);
        form.itemClick("saveandrun");
        assertEquals(List.of("归档期间字段输入不合法。"), form.getMessages("error"));
    }
}
