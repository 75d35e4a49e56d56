// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A report column that shows one field.
 */
public class ReportColumn extends AbstractReportColumn {
    private LocaleString caption;
    private String fieldKey;
    private String fieldType;
    private int scale;
    private boolean noDisplayScaleZero;
    private boolean zeroShow;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
