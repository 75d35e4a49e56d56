/*
 * Report form plugin for the balance snapshot report. beforeBindData prefills the filter panel
 * from the show parameter's custom keys balancetb, id and billname, which are the keys
 * BalanceSnapShow.buildShowParam writes. verifyQuery then copies the filter fields into a
 * BalSpRptParam for the query. The bill and entry id lists are never kept in model fields, so
 * verifyQuery rereads them from the show parameter on every query.
 */
package kd.bos.bal.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalSpRptForm extends AbstractReportFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter fsp = (ReportShowParameter) this.getView().getFormShowParameter();
        String balTb = (String) fsp.getCustomParam("balancetb");
        // Without a balance table nothing is prefilled, not even the bill name, because the record
        // lookup below needs the table.
        if (StringUtils.isBlank(balTb)) {
            return;
        }
        initBalInfo(balTb, fsp.getCustomParam("id"));
        // verifyQuery reads this field back as an object and stops the query with a tip while it
        // is empty.
        this.getModel().setValue("balancetb_s", fsp.getCustomParam("balancetb"));
        this.getModel().setValue("billname_s", fsp.getCustomParam("billname"));

    }

    /**
     * Fills keycol_s, and also period_s when the table keeps balances per period, from the balance
     * record with the passed id. A null id or a missing record leaves both fields untouched.
     */
    private void initBalInfo(String balTb, Object balId) {
        if (balId == null) {
            return;
        }
        BalanceTB tb = BalanceTB.getBalanceTB(balTb);
        QFilter fs = new QFilter("id", "=", balId);
        // The selected fields are "keycol" alone, or "keycol," followed by the table's period
        // column for a per-period balance table.
        DynamicObject result =
            QueryServiceHelper.queryOne(tb.getName(), tb.isPerBal() ? "keycol," + tb.getPeriodCol() : "keycol",
                fs.toArray());
        if (result == null) {
            return;
        }
        this.getModel().setValue("keycol_s", result.getString("keycol"));
        if (tb.isPerBal()) {
            this.getModel().setValue("period_s", result.getString(tb.getPeriodCol()));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject bal = data.getDynamicObject("balancetb_s");

        if (bal == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定余额表后再查询。", "BalSpRptForm_0", "bos-biz-balance"));
            return false;
        }
        BalSpRptParam param = new BalSpRptParam();
        param.setBalancetb(bal.getString("id"));
        // Integer filters are copied only when present, so the param keeps null for an unset
        // sequence or period.
        if (data.get("entryseq_s") != null) {
            param.setEntryseq(data.getInt("entryseq_s"));
        }

        if (data.get("period_s") != null) {
            param.setPeriod(data.getInt("period_s"));
        }
        String val = data.getString("updatetype_s");
        if (StringUtils.isNoneBlank(val)) {
            param.setUpdatetype(val);
        }
        val = data.getString("status_s");
        if (StringUtils.isNoneBlank(val)) {
            param.setStatus(val);
        }
        val = data.getString("sptb_s");
        if (StringUtils.isNoneBlank(val)) {
            param.setSptb(val);
        }
        val = data.getString("billno_s");
        if (StringUtils.isNoneBlank(val)) {
            param.setBillno(val);
        }
        val = data.getString("keycol_s");
        if (StringUtils.isNoneBlank(val)) {
            param.setKeycol(val);
        }
        DynamicObject billName = data.getDynamicObject("billname_s");
        if (billName != null) {
            param.setBillName(billName.getString("id"));
        }
        ReportShowParameter fsp = (ReportShowParameter) this.getView().getFormShowParameter();
        // These are unchecked casts of the raw show-parameter values, which are null when the form
        // was opened without them.
        param.setBillIds((List<Object>) fsp.getCustomParam("billid"));
        param.setEntryIds((List<Object>) fsp.getCustomParam("entryid"));
        // The query side must read the parameter under this same key, the fully qualified class
        // name.
        queryParam.getCustomParam().put(BalSpRptParam.class.getName(), param);
        return true;
    }

}
