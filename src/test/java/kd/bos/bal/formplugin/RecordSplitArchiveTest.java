/*
 * Checks the record split form on the demo real-time model with materials made unique by uid. Task
 * "1" moves aged zero-balance records of the listed materials to the archive table, which the
 * archived helper counts by key. Task "2" brings them back. The other tests check that unauditing
 * a bill restores an archived record, and that a subtask of a force-stopped task refuses a retry.
 * Bills, ageing and the counts come from ArchiveTestData.
 */
package kd.bos.bal.formplugin;

import static kd.bos.bal.formplugin.ArchiveTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;

/**
 * Job 10: the record split form archives old zero-balance records of the real-time model to its
 * _kb table; a revert task, or a bill touching the record again, brings them back.
 */
class RecordSplitArchiveTest {

    @BeforeAll
    static void start() {
        ArchiveTestData.start();
    }

    @Test
    void archivesOldZeroRecordsOfTheFilterAndRevertsThem() {
        String zero = uid("RZ"), broken = uid("RB"), fresh = uid("RF"), other = uid("RO");
        for (String material : new String[] {zero, broken, fresh, other}) {
            // Each material gets an audited bill of 5. All but broken are unaudited again, so
            // zero, fresh and other end at a zero balance while broken keeps 5.
            long bill = bill(0L, new Date(), material, 5);
            run("audit", bill);
            if (!material.equals(broken)) {
                run("unaudit", bill);
            }
        }
        assertTrue(Host.awaitIdle(60000));
        // Only zero, broken and other are aged by 200. fresh stays new, so the split keeps it even
        // though its balance is zero.
        age(zero, 200);
        age(broken, 200);
        age(other, 200);
        // a record stored as zero whose snapshots sum to 5 is repaired before the zero check
        DB.executeBatch(DBRoute.of("sys"), "UPDATE t_demo_inv_bal SET FQTY=0 WHERE FMATERIAL=?",
                Collections.singletonList(new Object[] {broken}));
        String zeroKey = keycol(zero);

        // other is left out of the filter, so it stays although it is both old and zero.
        FormHost form = publishRecordSplit("1", zero, broken, fresh);

        assertEquals(List.of(), form.getMessages());
        assertEquals(0, balance(zero).size());
        assertEquals(1, archived(zeroKey));
        // broken was repaired back to 5 from its snapshots, so it is not archived.
        assertEquals(5, qty(broken));
        assertEquals(1, balance(fresh).size());
        assertEquals(1, balance(other).size());
        form.itemClick("publishtask");
        // Publishing again from the same form is refused because the task already exists.
        assertEquals(List.of("已存在任务，不能重复发布，点击查看子任务。"), form.getMessages("error"));

        // The second task, with no materials, brings zero's record back from the archive with a
        // quantity of 0.
        publishRecordSplit("2");
        assertEquals(0, archived(zeroKey));
        assertEquals(0, qty(zero));
    }

    @Test
    void archivedRecordComesBackWhenABillTakesItsQuantityBack() {
        String material = uid("RK");
        // An in of 5 and an out of -5 net to zero, so the record can be archived once it is aged.
        long in = bill(0L, new Date(), material, 5);
        long out = bill(0L, new Date(), material, -5);
        run("audit", in);
        run("audit", out);
        assertTrue(Host.awaitIdle(60000));
        age(material, 200);
        String key = keycol(material);
        publishRecordSplit("1", material);
        assertEquals(1, archived(key));

        // Unauditing the out must first pull the record back from the archive, and then add the 5
        // back.
        run("unaudit", out);
        assertEquals(0, archived(key));
        assertEquals(5, qty(material));
    }

    @Test
    void subTaskOfAStoppedTaskIsNotRunAgain() {
        String material = uid("RS");
        long bill = bill(0L, new Date(), material, 1);
        run("audit", bill);
        // A fresh bill of 1 is never archived; the task is published only so that it has a subtask
        // to stop.
        FormHost form = publishRecordSplit("1", material);
        Object pk = form.getModel().getDataEntity().getPkValue();

        FormHost list = FormHost.openList("bal_record_split");
        list.selectPks(pk);
        list.itemClick("forcestop");
        list.selectPks(pk);
        list.itemClick("showtask");
        FormHost tasks = list.openShown(list.getShownForms().get(0));
        // The force-stopped task still lists its single subtask, and retrying that subtask gives
        // the stopped-parent error.
        assertEquals(1, tasks.getRows().size());
        tasks.selectRows(0);
        tasks.itemClick("retry");
        assertEquals(List.of("父任务已手工终止，不能再执行操作。"), tasks.getMessages("error"));
    }
}
