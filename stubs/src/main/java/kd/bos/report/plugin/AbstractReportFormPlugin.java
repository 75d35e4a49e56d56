// Stand-in of the platform: only what the balance module calls.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of report form plugins: the query events of the report.
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /**
     * Checks the filter before a query; the query runs only when every plugin says yes.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
