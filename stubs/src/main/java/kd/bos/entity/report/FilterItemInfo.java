// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

/**
 * The value of one filter field of a report.
 */
public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
