// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/**
 * What a report is queried with: its filter and custom parameters handed from the form plugin to
 * the data plugin.
 */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
