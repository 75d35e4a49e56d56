// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter field values a report is queried with.
 */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /**
     * The item of the named filter field, or null when the filter has no such field.
     */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }
}
