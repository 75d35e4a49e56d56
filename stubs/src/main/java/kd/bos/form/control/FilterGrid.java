// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/**
 * A grid where the user edits a filter over the fields of an entity.
 */
public class FilterGrid extends Control {
    public void SetValue(FilterCondition condition) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public void setEntityNumber(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public FilterGridState getFilterGridState() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
