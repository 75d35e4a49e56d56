/*
 * Exercises the record operations of the balance lists and of the sparse sequence list through a
 * form host, on bills saved and audited through AsyncBills. Each test uses its own material, so
 * its records do not mix with those of other tests. The re-sum test corrupts quantities with raw
 * SQL, then checks that the resum list item and the resumqty operation restore them from the
 * snapshots. The delete test checks that a record is refused while its snapshot is in updated
 * state, and is accepted once the bill is unaudited. The rebuild test checks that a sequence's
 * store table is refilled, and that a sequence pointing at a bill table is refused without
 * touching the bills.
 */
package kd.bos.bal.opplugin;

import static kd.bos.bal.business.consumer.AsyncBills.A;
import static kd.bos.bal.business.consumer.AsyncBills.B;
import static kd.bos.bal.business.consumer.AsyncBills.count;
import static kd.bos.bal.business.consumer.AsyncBills.qty;
import static kd.bos.bal.business.consumer.AsyncBills.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.host.form.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Jobs 22 and 23: re-sum or delete balance records, rebuild a sparse sequence. */
class BalRecordOpsReportTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    /**
     * Saves and audits one bill per quantity, then waits for idle so the async balance updates
     * have landed before the caller reads balances; the ids come back in the order of qtys.
     */
    private static Object[] audited(String material, String... qtys) {
        Object[] bills = new Object[qtys.length];
        for (int i = 0; i < qtys.length; i++) {
            bills[i] = AsyncBills.saveBill(material, qtys[i]);
            AsyncBills.op("audit", bills[i]);
        }
        AsyncBills.idle();
        return bills;
    }

    /**
     * Reads the id and keycol of the record of that material in the given balance; each test's
     * material is new, so there is a single such record.
     */
    private static DynamicObject record(String balance, String material) {
        return QueryServiceHelper.queryOne(balance, "id,keycol", new QFilter("material", "=", material).toArray());
    }

    /**
     * Opens the balance's list, selects the material's record and clicks the item; the list is
     * returned so the caller can read its messages.
     */
    private static FormHost clickOnRecord(String balance, String material, String item) {
        FormHost list = FormHost.openList(balance);
        list.selectPks(record(balance, material).get("id"));
        list.itemClick(item);
        return list;
    }

    @Test
    void reSumPutsBalancesBackToTheirSnapshots() {
        String m = AsyncBills.material("RS");
        // Bills of 5 and 4 make 9 in each balance. The updates then set the stored figures to 100,
        // so only a re-sum can bring them back to 9.
        audited(m, "5", "4");
        update("UPDATE " + A + " SET FQTY = 100 WHERE FMATERIAL = ?", m);
        update("UPDATE T_DEMO_INV_PERBAL SET FQTY_IN = 100, FQTY_BAL = 100 WHERE FMATERIAL = ?", m);
        update("UPDATE " + B + " SET FQTY = 100 WHERE FMATERIAL = ?", m);

        // An empty message list means the re-sum raised no error or warning.
        assertEquals(List.of(), clickOnRecord("demo_inv_bal", m, "resum").getMessages());
        assertEquals("9", qty(A, m));
        // demo_inv_perbal keeps both an in quantity and a balance quantity, and both must be back
        // at 9.
        clickOnRecord("demo_inv_perbal", m, "resum");
        assertEquals(1, count("SELECT FID FROM T_DEMO_INV_PERBAL WHERE FMATERIAL = ? AND FQTY_IN = 9 AND FQTY_BAL = 9", m));

        // ReSumQtyOp: records named by balance and key, of several balances at once
        update("UPDATE " + A + " SET FQTY = 100 WHERE FMATERIAL = ?", m);
        // One entity comes from the form's model and the other is built directly, so one resumqty
        // call receives records of two different balances.
        FormHost form = FormHost.openForm("bal_resum_qty");
        form.getModel().setValue("bal", "demo_inv_bal_b");
        form.getModel().setValue("keycol", record("demo_inv_bal_b", m).getString("keycol"));
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bal_resum_qty");
        other.set("bal", "demo_inv_bal");
        other.set("keycol", record("demo_inv_bal", m).getString("keycol"));
        assertTrue(OperationServiceHelper.executeOperate("resumqty", "bal_resum_qty",
                new DynamicObject[] {form.getModel().getDataEntity(), other}, null).isSuccess());
        // B has stayed at 100 since the first corruption, and A was set back to 100, so both
        // reading 9 shows the one call re-summed each.
        assertEquals("9", qty(A, m));
        assertEquals("9", qty(B, m));
    }

    @Test
    void deleteRefusedWhileUpdatedSnapshotsRemain() {
        String m = AsyncBills.material("RD");
        // A single audited bill of 3; its snapshot is still in updated state, which blocks the
        // delete.
        Object bill = audited(m, "3")[0];
        FormHost list = clickOnRecord("demo_inv_bal", m, "delete");
        assertTrue(list.getMessages("error").get(0).endsWith("存在已更新状态快照数据，不能删除。"));

        // once the bill is taken back, the record goes with its taken-back snapshot
        AsyncBills.op("unaudit", bill);
        AsyncBills.idle();
        // After the unaudit, the bill's snapshot row has status B, the taken-back state that lets
        // the delete through.
        assertEquals(1, count("SELECT FID FROM " + A + "_sp WHERE FBILLID = ? AND FSTATUS = 'B'", bill));
        list = clickOnRecord("demo_inv_bal", m, "delete");
        assertEquals(List.of(), list.getMessages("error"));
        // Both the balance record and the bill's snapshot rows are gone.
        assertEquals(0, count("SELECT FID FROM " + A + " WHERE FMATERIAL = ?", m));
        assertEquals(0, count("SELECT FID FROM " + A + "_sp WHERE FBILLID = ?", bill));
    }

    @Test
    void rebuildRefillsTheSequenceOrRefusesAForeignTable() {
        audited(AsyncBills.material("SS"), "1", "1");
        long id;
        // Only the sequence id is needed; the try-with-resources closes the handle right after it
        // is read.
        try (SparseSeq seq = SparseSeq.getSparseSeq(new SparseSeqParam(DBRoute.of("sys"), "demo_inv_bill", "t_demo_inv_bill_e", "fid"))) {
            id = seq.getId();
        }
        // The size is changed straight in the table, so the rebuild works from a sparse size of 1.
        update("UPDATE T_BAL_SPARSE_SEQ SET FSPARSESIZE = 1 WHERE FID = ?", id);
        FormHost list = FormHost.openList("bal_sparse_seq");
        list.selectPks(id);
        list.itemClick("rebuild");
        String store = QueryServiceHelper.queryOne("bal_sparse_seq", "storetb", new QFilter("id", "=", id).toArray()).getString("storetb");
        // one boundary per entry row
        assertEquals(count("SELECT FID FROM T_DEMO_INV_BILL_E"), count("SELECT FSEG FROM " + store));

        // A sequence whose store table is the bill table t_demo_inv_bill itself; saving it
        // succeeds, but the rebuild must refuse it.
        DynamicObject foreign = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");
        foreign.set("actualtb", "t_demo_inv_bill");
        foreign.set("dbkey", "sys");
        foreign.set("sparsecol", "fbizdate");
        foreign.set("storetb", "t_demo_inv_bill");
        assertTrue(OperationServiceHelper.executeOperate("save", "bal_sparse_seq", new DynamicObject[] {foreign}, null).isSuccess());
        // Bill count taken before the rebuild, to show afterwards that no bill rows were removed.
        int bills = count("SELECT FID FROM T_DEMO_INV_BILL");
        // Refreshed so the newly saved sequence can be selected in the list.
        list.refresh();
        list.selectPks(foreign.getPkValue());
        list.itemClick("rebuild");
        assertEquals(List.of("存储表t_demo_inv_bill不符合规范，请人工检查清理。"), list.getMessages("error"));
        assertEquals(bills, count("SELECT FID FROM T_DEMO_INV_BILL"));
        // Deletes the foreign sequence so later runs do not meet it in the list.
        OperationServiceHelper.executeOperate("delete", "bal_sparse_seq", new Object[] {foreign.getPkValue()}, null);
    }
}
