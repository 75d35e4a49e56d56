// Stand-in of the platform: only what the balance module calls.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;

/**
 * The grid of a report form.
 */
public class ReportList extends Control {
    public EntryState getEntryState() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public IReportListModel getReportModel() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
