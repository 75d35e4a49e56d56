// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

/**
 * The condition a filter grid holds.
 */
public class FilterGridState {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
