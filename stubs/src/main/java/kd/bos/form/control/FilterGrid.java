// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/**
 * A grid where the user edits a filter over the fields of an entity: the entity, the columns it
 * offers and the condition it holds.
 */
public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = new ArrayList<>(filterColumns);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
