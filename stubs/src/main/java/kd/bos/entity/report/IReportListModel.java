// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows a report list shows.
 */
public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);
}
