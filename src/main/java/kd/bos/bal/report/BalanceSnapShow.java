/*
 * Builds the show parameter that opens the bal_snapshot_report form in a new main tab. It hands
 * the form the balance table, the balance record id, the bill name and the bill and entry id lists
 * as custom parameters. Values are read only when buildShowParam runs, so the setters must be
 * called before it, and any value left unset goes through as null. The key names must match the
 * ones BalSpRptForm reads, and that form skips all prefilling when the balance table is blank.
 */
package kd.bos.bal.report;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;

public class BalanceSnapShow {
    private Object balanceId;
    private List<Object> billIds;
    private List<Object> entryIds;
    private String billName;
    private String balanceTb;

    public BalanceSnapShow(String balanceTb) {
        this.balanceTb = balanceTb;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public List<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(List<Object> entryIds) {
        this.entryIds = entryIds;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBalanceTb() {
        return balanceTb;
    }

    public void setBalanceTb(String balanceTb) {
        this.balanceTb = balanceTb;
    }

    public Object getBalanceId() {
        return balanceId;
    }

    public void setBalanceId(Object balanceId) {
        this.balanceId = balanceId;
    }

    public ReportShowParameter buildShowParam() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setQueryParam(new ReportQueryParam());
        rsp.setCustomParam("billname", billName);
        rsp.setCustomParam("id", balanceId);
        rsp.setCustomParam("billid", billIds);
        rsp.setCustomParam("entryid", entryIds);
        rsp.setCustomParam("balancetb", balanceTb);
        rsp.setFormId("bal_snapshot_report");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return rsp;
    }

}
