/*
 * Form logic for the rollback-record report. It turns the filter fields into the custom parameters
 * the query reads: bal, idfrom, idto and keycol. On the revertbyselect operation it sends the key
 * values of the selected rows to BalRecordSplitManager.revertRecordByKeycol for that table.
 * Picking another table clears the id range and the key filter, and the view is refreshed after
 * every revert attempt.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class BalRecordRevertRptForm extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed for the toolbar's item clicks to reach this plugin's operation handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        final Map<String, Object> customParam = queryParam.getCustomParam();
        final DynamicObject data = this.getModel().getDataEntity();
        // Only the id of the picked table is passed; the query rejects a blank one.
        customParam.put("bal", data.getString("bal_s.id"));
        customParam.put("idfrom", data.get("idfrom"));
        customParam.put("idto", data.get("idto"));
        final String keycolStr = data.getString("keycol_s");
        final Set<String> keys = buildList(keycolStr);
        // An empty set is sent as null so that the query adds no key filter.
        if (keys.isEmpty() == false) {
            customParam.put("keycol", keys);
        } else {
            customParam.put("keycol", null);
        }

    }

    private Set<String> buildList(final String keycolStr) {

        // Blank input gives an empty set, which beforeQuery turns into null.
        if (StringUtils.isBlank(keycolStr)) {
            return Collections.emptySet();
        }
        final Set<String> keys = new HashSet<>(16);
        // Splits on commas, drops blank pieces and trims the rest, so "a, b,,a" becomes {"a",
        // "b"}.
        final String[] splits = keycolStr.split(",");
        for (String split : splits) {
            if (StringUtils.isNotBlank(split)) {
                keys.add(split.trim());
            }
        }
        return keys;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String key = e.getOperateKey();
        switch (key) {
            case "revertbyselect":
                revertBySelect();
                break;

            default:
                break;
        }
    }

    private void revertBySelect() {
        final ReportList reportList = this.getView().getControl("reportlistap");
        final int[] selectedRows = reportList.getEntryState().getSelectedRows();
        // Nothing is reverted when no rows are ticked; the user is prompted instead.
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选数据行。",
                    "BalRecordRevertRptForm_0", "bos-biz-balance"));
            return;
        }
        final IReportListModel reportModel = reportList.getReportModel();
        final List<String> keycols = new ArrayList<>(selectedRows.length);
        String balName = null;
        // Every row carries the same bal value because the query stamps one table name on all
        // rows, so the name taken from the last row serves for all of them.
        for (final int rowIdx : selectedRows) {
            final DynamicObject rowData = reportModel.getRowData(rowIdx);
            balName = rowData.getString("bal.id");
            keycols.add(rowData.getString("keycol"));
        }
        try {
            // Any returned key marks a record that could not be restored. A thrown error is logged
            // and shown with the same message.
            final Set<String> errorKeys = BalRecordSplitManager
                    .revertRecordByKeycol(BalanceTB.getBalanceTB(balName), keycols);
            if (errorKeys.isEmpty() == false) {
                showErrorKeyMessage();
            }
        } catch (final Throwable e) {
            BalLogUtil.error("BalRecordRevertRptForm.revertBySelect error", e);
            showErrorKeyMessage();
        }
        // Runs on success and on failure alike, so the list is reloaded after every attempt.
        this.getView().refresh();
    }

    private void showErrorKeyMessage() {
        final String msg = ResManager.loadKDString("压缩记录可能已被损坏无法正常还原。", "BalRecordRevertRptForm_1",
                "bos-biz-balance");
        this.getView().showTipNotification(msg);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        switch (key) {
            case "bal_s":
                balChanged(e);
                break;

            default:
                break;
        }
    }

    private void balChanged(PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        // The id range and key filter belong to the previous table, so they are cleared to avoid
        // querying the new table with stale values.
        model.setValue("idfrom", null);
        model.setValue("idto", null);
        model.setValue("keycol_s", null);
    }

}
