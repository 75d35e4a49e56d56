/*
 * Drives the report bal_snapshot_report through three entry points: showdetail on a balance list,
 * snapquery on a bill form or bill list, and the parameter editor bal_spdata_query_param. Bills
 * are audited through AsyncBills, and the test waits until the host is idle before querying. The
 * helper showDetail selects the balance record of one material and opens the report it shows.
 * billNos runs a report and returns its bill numbers sorted. The expected bill numbers equal the
 * material names, since AsyncBills.saveBill numbers each bill after its material.
 */
package kd.bos.biz.balance.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bal.business.consumer.AsyncBills;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.form.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 18: the snapshots behind a balance record or a bill, in report bal_snapshot_report. */
class SnapshotReportTest {

    @BeforeAll
    static void deploy() {
        AsyncBills.deploy();
    }

    private static FormHost showDetail(String balance, String material) {
        FormHost list = FormHost.openList(balance);
        list.itemClick("showdetail");
        // Clicking with nothing selected only gives the tip asking for one record.
        assertEquals(List.of("必须选择一条记录。"), list.getMessages("tip"));
        // The record is found by material, which the test keeps unique per test.
        list.selectPks(QueryServiceHelper.queryOne(balance, "id", new QFilter("material", "=", material).toArray()).get("id"));
        list.itemClick("showdetail");
        return list.openShown(list.getShownForms().get(0));
    }

    private static List<String> billNos(FormHost report) {
        // A failed query fails the test and shows the form's messages.
        assertTrue(report.query(), report.getMessages().toString());
        return report.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    void showDetailListsTheSnapshotsOfOneRecord() {
        String m = AsyncBills.material("SD");
        AsyncBills.op("audit", AsyncBills.saveBill(m, "5"));
        AsyncBills.op("audit", AsyncBills.saveBill(m, "3"));
        AsyncBills.idle();

        FormHost report = showDetail("demo_inv_bal", m);
        assertEquals(List.of(m, m), billNos(report));
        DynamicObject row = report.getRows().get(0);
        // compareTo ignores scale, so 3 and 3.00 both match.
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("qty_sp")));
        assertEquals(m, row.getString("lastbill"));
        assertInstanceOf(Date.class, row.get("updatebaltime"));

        // Switching the snapshot table to tp gives no rows once the work is done, while sp rows in
        // status A show both bills.
        report.getModel().setValue("sptb_s", "tp");
        assertEquals(List.of(), billNos(report));
        report.getModel().setValue("sptb_s", "sp");
        report.getModel().setValue("status_s", "A");
        assertEquals(2, billNos(report).size());

        // a period record fills its period in the filter
        FormHost perReport = showDetail("demo_inv_perbal", m);
        // The filter takes the current month as a six-digit yyyyMM integer.
        String period = new SimpleDateFormat("yyyyMM").format(new Date());
        assertEquals(Integer.valueOf(period), perReport.getModel().getValue("period_s"));
        assertEquals(List.of(m, m), billNos(perReport));

        // Opened without a balance, the report refuses to query and gives a tip.
        FormHost empty = FormHost.openReport("bal_snapshot_report");
        assertFalse(empty.query());
        assertEquals(List.of("请指定余额表后再查询。"), empty.getMessages("tip"));
    }

    @Test
    void snapQueryShowsTheSelectedBillsOrEntries() {
        String m = AsyncBills.material("SQ");
        Object bill = AsyncBills.saveBill(m, "1");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill, "demo_inv_bill");
        // A second entry with material m + "b" lets the test tell the entries apart.
        saved.getDynamicObjectCollection("billentry").addNew().set("material", m + "b");
        OperationServiceHelper.executeOperate("save", "demo_inv_bill", new DynamicObject[] {saved}, null);
        AsyncBills.op("audit", bill);

        FormHost form = FormHost.openForm("demo_inv_bill", bill);
        ((EntryGrid) form.getControl("billentry")).selectRows(1);
        form.itemClick("snapquery");
        FormHost entryReport = form.openShown(form.getShownForms().get(0));
        assertTrue(entryReport.query());
        assertEquals(List.of(2), entryReport.getRows().stream().map(r -> ((Number) r.get("entryseq")).intValue())
                .collect(Collectors.toList()));

        FormHost list = FormHost.openList("demo_inv_bill");
        list.itemClick("snapquery");
        // With no selection, the list gives the error shown instead of opening a report.
        assertEquals(List.of("最大选择100单。"), list.getMessages("error"));
        list.selectPks(bill);
        list.itemClick("snapquery");
        // From the list, the report shows the snapshots of both entries of the selected bill.
        assertEquals(List.of(m, m), billNos(list.openShown(list.getShownForms().get(0))));
    }

    @Test
    void parameterEditorOffersEntriesAndNeedsABalance() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bal_spdata_query_param");
        show.setCustomParam("entitynumber", "demo_inv_bill");
        // The parameter text preselects the entry and the balance in the editor.
        show.setCustomParam("parameter", "{\"entrys\":\"billentry\",\"balancetb\":\"demo_inv_perbal\"}");
        FormHost editor = FormHost.open(show);
        ComboEdit entrys = editor.getControl("entrys");
        assertEquals(List.of("billentry"), entrys.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("billentry", editor.getModel().getValue("entrys"));
        assertEquals("demo_inv_perbal", ((DynamicObject) editor.getModel().getValue("balancetb")).getPkValue());

        editor.getModel().setValue("balancetb", null);
        // OK without a balance gives an error and keeps the editor open.
        editor.click("btnok");
        assertEquals(List.of("必须指定余额表。"), editor.getMessages("error"));
        assertFalse(editor.isClosed());
        editor.getModel().setValue("balancetb", "demo_inv_bal");
        editor.click("btnok");
        assertTrue(editor.isClosed());
        // The editor returns a JSON string of the chosen entry and balance number.
        assertEquals(Map.of("entrys", "billentry", "balancetb", "demo_inv_bal"), JSON.parseObject((String) editor.getReturnData()));
    }
}
