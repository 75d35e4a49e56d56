// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

/**
 * A column of a report.
 */
public abstract class AbstractReportColumn {
}
