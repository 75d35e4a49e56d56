// Stand-in of the platform: only what the balance module calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;

/**
 * The grid of a report form: the rows of the last query and the rows the user selected.
 */
public class ReportList extends Control {
    private final EntryState entryState = new EntryState();
    private List<DynamicObject> rows = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public IReportListModel getReportModel() {
        List<DynamicObject> shown = rows;
        return shown::get;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        entryState.setSelectedRows(new int[0]);
    }
}
