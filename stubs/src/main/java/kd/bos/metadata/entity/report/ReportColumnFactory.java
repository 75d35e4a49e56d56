// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

/**
 * Makes report columns of the usual kinds.
 */
public class ReportColumnFactory {
    public static ReportColumn createDecimalColumn(LocaleString caption, String fieldKey, int scale) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType("decimal");
        column.setScale(scale);
        return column;
    }
}
