// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Base of report data plugins: queries the rows of a report and may add columns.
 */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /**
     * The columns of the report; a plugin may add its own to those of the report's metadata.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
