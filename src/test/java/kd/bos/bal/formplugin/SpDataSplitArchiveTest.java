/*
 * Checks the snapshot split form on the demo real-time model. Bills whose ids lie below the split
 * point have their snapshot rows merged into one row, and later updates from those bills are
 * refused. Newer bills keep their own rows and can still update. A second test sets a time point
 * past the limit: the form moves it back, and a task saved directly fails at run time.
 */
package kd.bos.bal.formplugin;

import static kd.bos.bal.formplugin.ArchiveTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.common.BalUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Job 11: the snapshot split form merges the snapshot rows of bills older than the time point;
 * bills below the point can no longer update balances.
 */
class SpDataSplitArchiveTest {

    @BeforeAll
    static void start() {
        ArchiveTestData.start();
    }

    /**
     * Publishes a task with a unique number for the demo model and bill. It waits for the queue
     * and requires the form to raise no message.
     */
    private static FormHost publish() {
        FormHost form = FormHost.openForm("bal_spdata_split");
        form.getModel().setValue("taskno", uid("SD"));
        form.getModel().setValue("bal", "demo_inv_bal");
        form.getModel().setValue("bill", "demo_inv_bill");
        form.itemClick("publishtask");
        assertTrue(Host.awaitIdle(60000));
        assertEquals(List.of(), form.getMessages());
        return form;
    }

    /** The material's snapshot rows: bill id, update type, qty, id; by id. */
    private static List<Object[]> snapshots(String material) {
        // Snapshot rows are found by the material's key column and ordered by FID, so a merged row
        // written later sorts after the rows of older bills.
        return rows("SELECT FBILLID, FUPDATETYPE, CAST(FQTY_SP AS INT), FID FROM t_demo_inv_bal_sp WHERE FKEYCOL=? ORDER BY FID", keycol(material));
    }

    @Test
    void mergesOldSnapshotRowsAndRefusesUpdatesBelowThePoint() {
        String material = uid("SM");
        // The bill id is set from BalUtil.getIdByDays(400) plus the numeric part of the material
        // after its two-letter prefix. Each run thus gets distinct ids at that point; old2 takes
        // the next id.
        long old = BalUtil.getIdByDays(400) + Long.parseLong(material.substring(2));
        long old1 = bill(old, new Date(), material, 5);
        long old2 = bill(old + 1, new Date(), material, 3);
        long recent = bill(0L, new Date(), material, 2);
        run("audit", old1);
        run("audit", old2);
        run("audit", recent);
        assertTrue(Host.awaitIdle(60000));

        publish();
        List<Object[]> rows = snapshots(material);
        // Two rows remain. The recent bill's own row is first. The merged row follows, with update
        // type 2 and quantity 8, the sum of 5 and 3.
        assertEquals(2, rows.size());
        assertEquals(recent, ((Number) rows.get(0)[0]).longValue());
        assertEquals(2, ((Number) rows.get(1)[1]).intValue());
        assertEquals(8, ((Number) rows.get(1)[2]).intValue());
        // a later task leaves a merged row alone
        publish();
        // An unchanged FID shows that the second task did not rewrite the merged row.
        assertEquals(rows.get(1)[3], snapshots(material).get(1)[3]);
        // The balance is still 5+3+2 = 10.
        assertEquals(10, qty(material));

        // Unauditing a bill inside the split range throws instead of updating.
        KDBizException refused = assertThrows(KDBizException.class, () -> run("unaudit", old1));
        assertTrue(refused.getMessage().contains("快照结转记录点范围内的单据不允许余额更新"), refused.getMessage());
        run("unaudit", recent);
        // A recent bill still updates: 10-2 = 8.
        assertEquals(8, qty(material));
    }

    @Test
    void timePointAfterTheLimitIsMovedBackOnTheFormAndRefusedByTheTask() {
        FormHost form = FormHost.openForm("bal_spdata_split");
        form.getModel().setValue("bal", "demo_inv_bal");
        // Setting the time point to now raises the out-of-limit tip and moves the point back
        // before getDateByDays(179).
        form.getModel().setValue("timepoint", new Date());
        assertTrue(form.getMessages("tip").get(0).startsWith("ID分界点超出了参数配置"));
        assertTrue(((Date) form.getModel().getValue("timepoint")).before(BalUtil.getDateByDays(179)));

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bal_spdata_split");
        task.set("taskno", uid("SL"));
        task.set("bal", "demo_inv_bal");
        // Setting the point on the object directly skips the form's correction. The task itself
        // must then refuse it: it ends with opresult C and the limit message in errorinfo_tag.
        task.set("timepoint", new Date());
        assertTrue(OperationServiceHelper.executeOperate("publishtask", "bal_spdata_split",
                new DynamicObject[] {task}, OperateOption.create()).isSuccess());
        assertTrue(Host.awaitIdle(60000));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "bal_spdata_split");
        assertEquals("C", saved.getString("opresult"));
        assertTrue(saved.getString("errorinfo_tag").contains("时间分界点不能大于"), saved.getString("errorinfo_tag"));
    }
}
