/*
 * Checks the two reports of pending async work against one bill audited without notice.
 * bal_all_async_bill_rpt must list the bill, and bal_part_async_tx_rpt must list its updating
 * transaction of demo_inv_bal_b. Filters are set through each report's model and the query is
 * rerun through column, which fails the test if the query is refused. Once the
 * bal_autonotifyupdate task has run and the host is idle, neither report may list them.
 */
package kd.bos.bal.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.host.Host;
import kd.bos.host.form.FormHost;

/** Job 19: the reports of async work still waiting (all-async bills, part-async transactions). */
class AsyncWorkReportTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    /**
     * Runs the query, failing with the report's messages if it is refused, and returns one field
     * of every row as strings, so ids compare against String.valueOf of the bill.
     */
    private static List<String> column(FormHost report, String field) {
        assertTrue(report.query(), report.getMessages().toString());
        return report.getRows().stream().map(r -> String.valueOf(r.get(field))).collect(Collectors.toList());
    }

    @Test
    void waitingBillsAndTransactionsAreListedUntilDispatched() {
        Object bill = AsyncBills.saveBill(AsyncBills.material("AW"), "4");
        AsyncBills.auditWithoutNotice(bill);
        String billId = String.valueOf(bill);
        // The first updating transaction of balance B for the bill; its id is what the transaction
        // report must list.
        String txId = String.valueOf(AsyncBills.updatingTxs(AsyncBills.B, bill).get(0));

        FormHost bills = FormHost.openReport("bal_all_async_bill_rpt");
        assertTrue(column(bills, "billid").contains(billId));
        bills.getModel().setValue("tbstatus_s", "1");
        assertFalse(column(bills, "billid").contains(billId));
        // Status 1 hides the bill. Under status 2 only the op value unaudit hides it, so the bill
        // is listed under status 2 with op audit.
        bills.getModel().setValue("tbstatus_s", "2");
        bills.getModel().setValue("op_s", "unaudit");
        assertFalse(column(bills, "billid").contains(billId));
        bills.getModel().setValue("op_s", "audit");
        bills.getModel().setValue("billentity_s", "demo_inv_bill");
        // The database filter takes comma-wrapped values such as ,sys,.
        bills.getModel().setValue("db_s", ",sys,");
        assertTrue(column(bills, "billid").contains(billId));
        // a cleared database choice means all databases again
        bills.getModel().setValue("db_s", "");
        assertTrue(column(bills, "billid").contains(billId));
        // only balances updated all-async are offered
        List<Object> offered = FormHost.listChoices(bills.f7("balancetb_s"));
        assertTrue(offered.contains("demo_inv_bal_c"));
        assertFalse(offered.contains("demo_inv_bal"));

        FormHost txs = FormHost.openReport("bal_part_async_tx_rpt");
        assertTrue(column(txs, "txid").contains(txId));
        assertTrue(FormHost.listChoices(txs.f7("balancetb_s")).contains("demo_inv_bal_b"));
        // Filtering on demo_inv_bal hides the transaction, which belongs to demo_inv_bal_b.
        txs.getModel().setValue("balancetb_s", "demo_inv_bal");
        assertFalse(column(txs, "txid").contains(txId));
        txs.getModel().setValue("balancetb_s", "demo_inv_bal_b");
        // With demo_inv_bal_b chosen, every listed row's bal is that balance.
        assertEquals(List.of("demo_inv_bal_b"), column(txs, "bal").stream().distinct().collect(Collectors.toList()));

        // The task dispatches the pending work, and idle waits for it before the reports are
        // queried again.
        Host.runTask("bal_autonotifyupdate", null);
        AsyncBills.idle();
        assertFalse(column(bills, "billid").contains(billId));
        assertFalse(column(txs, "txid").contains(txId));
    }
}
