/*
 * Drives the bal_record_revert_rpt report on ArchiveTestData fixtures. The first test makes a
 * demo_inv_bal record, moves it into the archive, finds it by keycol and reverts it. It then
 * checks that the record left the archive, is back in the balance and is no longer listed. The
 * second test checks the messages shown when no balance is chosen and when no rows are selected.
 */
package kd.bos.bal.report;

import static kd.bos.bal.formplugin.ArchiveTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.formplugin.ArchiveTestData;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;

/**
 * Job 10: the revert report lists archived records of a model and reverts the selected ones.
 */
class RecordRevertArchiveTest {

    @BeforeAll
    static void start() {
        ArchiveTestData.start();
    }

    @Test
    void revertsTheSelectedArchivedRecord() {
        String material = uid("VR");
        long bill = bill(0L, new Date(), material, 2);
        // Audit then unaudit, followed by waiting for idle, lets the async updates finish before
        // the record is aged.
        run("audit", bill);
        run("unaudit", bill);
        assertTrue(Host.awaitIdle(60000));
        age(material, 200);
        // The key is read while the record is still in the balance; age and publishRecordSplit
        // then move the record into the archive.
        String key = keycol(material);
        publishRecordSplit("1", material);

        FormHost report = FormHost.openReport("bal_record_revert_rpt");
        report.getModel().setValue("bal_s", "demo_inv_bal");
        // Spaces and a trailing comma around the key test that the report trims the keycol filter;
        // it must still find exactly one row.
        report.getModel().setValue("keycol_s", " " + key + " ,");
        assertTrue(report.query());
        assertEquals(1, report.getRows().size());
        report.selectRows(0);
        report.itemClick("revertbyselect");

        assertEquals(List.of(), report.getMessages());
        // The revert empties the archive for that key, and the balance regains one record for the
        // material.
        assertEquals(0, archived(key));
        assertEquals(1, balance(material).size());
        assertEquals(0, report.getRows().size());
    }

    @Test
    void asksForAModelAndForSelectedRows() {
        FormHost report = FormHost.openReport("bal_record_revert_rpt");
        assertFalse(report.query());
        assertEquals(List.of("余额表不能为空。"), report.getMessages("error"));

        report.getModel().setValue("bal_s", "demo_inv_bal");
        // An id range from 1 to 2 lets the query run but return no rows, so the revert click meets
        // an empty selection.
        report.getModel().setValue("idfrom", 1L);
        report.getModel().setValue("idto", 2L);
        assertTrue(report.query());
        assertEquals(0, report.getRows().size());
        report.itemClick("revertbyselect");
        assertEquals(List.of("请先勾选数据行。"), report.getMessages("tip"));
    }
}
