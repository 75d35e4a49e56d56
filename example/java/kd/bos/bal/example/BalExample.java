/*
 * Runs one bill through its operations and prints the balances it leaves behind. It starts the
 * host and deploys the metadata under example/metadata, then builds one demo_inv_bill with a
 * single entry of 5 of M001 in W01. The bill is saved, audited and unaudited through the operation
 * service. The balance tables are printed after the audit and again after the unaudit. Each step
 * must succeed before the next one runs.
 */
package kd.bos.bal.example;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The host's part in one run: starts the stand-in platform, deploys the module and the example's
 * bill, balance models and update rules (example/metadata), saves and audits a bill, prints the
 * balances, unaudits the bill and prints them again.
 */
public class BalExample {

    public static void main(String[] args) {
        Host.start();
        Host.deploy(Paths.get("example/metadata"));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_inv_bill");
        // The bill number takes the current time in milliseconds, so repeated runs against the
        // same database add bills with different numbers.
        bill.set("billno", "EX-" + System.currentTimeMillis());
        bill.set("bizdate", new Date());
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", "M001");
        row.set("warehouse", "W01");
        row.set("qty", new BigDecimal("5"));
        DynamicObject[] bills = new DynamicObject[] { bill };

        // The order matters: each operation acts on the bill the previous one left. The two prints
        // show the balances with the audit applied and then after it is reversed.
        run("save", bills);
        run("audit", bills);
        print("after audit");
        run("unaudit", bills);
        print("after unaudit");
        // The audit also notified the asynchronous balance updates; let them finish before leaving.
        Host.awaitIdle(60000);
    }

    private static void run(String op, DynamicObject[] bills) {
        // The null argument passes no extra operate options. A failed result stops the example at
        // once, with the operation name and the result's message, so nothing is printed from a
        // half-finished run.
        OperationResult result = OperationServiceHelper.executeOperate(op, "demo_inv_bill", bills, null);
        if (!result.isSuccess()) {
            throw new IllegalStateException(op + " failed: " + result.getMessage());
        }
    }

    private static void print(String title) {
        System.out.println("== " + title);
        // The first query reads the running balance per material and warehouse. The second reads
        // the per-period rows with their in, out and closing quantities. Both are ordered so
        // repeated runs print in the same order.
        printRows("SELECT fmaterial, fwarehouse, fqty FROM t_demo_inv_bal ORDER BY fmaterial, fwarehouse");
        printRows("SELECT fmaterial, fwarehouse, fperiod, fqty, fqty_in, fqty_out, fqty_bal FROM t_demo_inv_perbal "
                + "ORDER BY fmaterial, fwarehouse, fperiod");
    }

    private static void printRows(String sql) {
        // Try-with-resources closes the data set even when a row fails to print.
        try (DataSet rows = DB.queryDataSet("BalExample", DBRoute.of("sys"), sql)) {
            String[] names = rows.getRowMeta().getFieldNames();
            System.out.println(String.join("\t", names));
            for (Row r : rows) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < names.length; i++) {
                    Object value = r.get(i);
                    // Decimals print without scale noise. A stored 5.0000 prints as 5, and
                    // toPlainString keeps a stripped 50 (5E+1) printing as 50.
                    if (value instanceof BigDecimal) {
                        value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                    }
                    // Only the columns after the first are preceded by a tab, so each line matches
                    // the tab-joined header.
                    line.append(i == 0 ? "" : "\t").append(value);
                }
                System.out.println(line);
            }
        }
    }
}
